package com.github.alsano.iotcentral.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.alsano.iotcentral.service.templates.IoTCTemplate;
import com.github.alsano.iotcentral.service.types.ResourceGroup;
import com.github.alsano.iotcentral.service.types.Subscription;
import com.microsoft.azure.CloudException;
import com.microsoft.azure.management.resources.fluentcore.arm.Region;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AzureStandIn;

public class ARMClientTest {

    private static AzureStandIn standIn;
    private static String token;

    @BeforeClass
    public static void start() throws Exception {
        standIn = AzureStandIn.start();
        token = AadAuth.getTokenWithUsernameAndPassword("https://management.azure.com/", AadAuthTest.USER,
                AadAuthTest.PASSWORD).getAccessToken();
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    private static List<String> groupNames(ARMClient arm, Subscription subscription) throws Exception {
        List<String> names = new ArrayList<>();
        for (ResourceGroup group : arm.listResourceGroups(subscription.getSubscriptionId())) {
            names.add(group.getName() + "@" + group.getLocation());
        }
        return names;
    }

    @Test
    public void listsTenantsSubscriptionsAndResourceGroups() throws Exception {
        ARMClient arm = new ARMClient(token);
        assertEquals("905bde89-fb76-4af3-8102-89b52d03ca00", arm.listTenants()[0].getTenantId());
        Subscription[] subscriptions = arm.listSubscriptions();
        assertEquals(2, subscriptions.length);
        assertEquals("Production", subscriptions[0].getDisplayName());
        assertEquals("905bde89-fb76-4af3-8102-89b52d03ca00", subscriptions[1].getTenantId());
        assertEquals("[contoso-iot@westus]", groupNames(arm, subscriptions[0]).toString());
    }

    @Test
    public void createsAResourceGroupInTheSubscriptionThatIsSet() throws Exception {
        ARMClient arm = new ARMClient(token, "905bde89-fb76-4af3-8102-89b52d03ca00");
        Subscription[] subscriptions = arm.listSubscriptions();
        arm.setSubscription(subscriptions[1]);
        arm.createResourceGroup("development-group", Region.EUROPE_NORTH);
        assertTrue(groupNames(arm, subscriptions[1]).contains("development-group@northeurope"));
        assertEquals(1, groupNames(arm, subscriptions[0]).size());
    }

    @Test
    public void createsAnAppThatBothApisShow() throws Exception {
        ARMClient arm = new ARMClient(token);
        arm.createResourceGroup("apps-group", Region.US_WEST);
        arm.createApplication(new Application("my-devkit", "My DevKit", "my-devkit-sub", "westus",
                IoTCTemplate.getTemplate("iotc-devkit-sample@1.0.0"), new User[] {new User("ana@contoso.com", "admin")}));

        Application app = arm.getAppByName("my-devkit");
        assertEquals("my-devkit", app.getName());
        assertEquals("westus", app.getLocation());
        assertEquals("My DevKit", app.getDisplayName());
        assertEquals("my-devkit-sub", app.getSubdomain());
        assertEquals("iotc-devkit-sample@1.0.0", app.getTemplate().id());
        assertEquals("apps-group", app.getResourceGroup());
        List<String> ids = new ArrayList<>();
        for (Application listed : new DataClient(token).listApps()) {
            ids.add(listed.getId());
        }
        assertTrue(ids.contains(app.getId()));

        try {
            arm.createApplication(new Application("other-app", "Other", "my-devkit-sub", "westus",
                    IoTCTemplate.getTemplate("iotc-demo@1.0.0"), null));
            fail("a taken subdomain was deployed");
        } catch (CloudException expected) {
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void createApplicationNeedsAResourceGroup() throws Exception {
        new ARMClient(token).createApplication(new Application("no-group", "No group", "no-group", "westus",
                IoTCTemplate.getTemplate("iotc-demo@1.0.0"), null));
    }

}
