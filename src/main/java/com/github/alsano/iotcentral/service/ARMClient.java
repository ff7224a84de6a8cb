/*
 * Provisions and looks up IoT Central applications through the Azure management SDK client, and
 * lists subscriptions, tenants and resource groups with direct REST GETs through RequestFactory.
 * The instance is stateful: createApplication and getAppByName read the resource group name stored
 * by createResourceGroup or setResourceGroup, and throw while it is unset or empty. The SDK client
 * starts on the account's default subscription and is rebuilt by setSubscription. An application
 * is created by deploying, in incremental mode, the one-resource template that getTemplate builds.
 */
package com.github.alsano.iotcentral.service;

import com.github.alsano.iotcentral.service.exceptions.DataException;
import com.github.alsano.iotcentral.service.helpers.AzureCredentials;
import com.github.alsano.iotcentral.service.helpers.RequestFactory;
import com.github.alsano.iotcentral.service.types.Subscription;
import com.github.alsano.iotcentral.service.types.Tenant;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.azure.credentials.AzureTokenCredentials;
import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.appservice.ProvisioningState;
import com.microsoft.azure.management.resources.Deployment;
import com.microsoft.azure.management.resources.DeploymentMode;
import com.microsoft.azure.management.resources.GenericResource;
import com.microsoft.azure.management.resources.ResourceGroup;
import com.microsoft.azure.management.resources.fluentcore.arm.Region;
import com.microsoft.azure.management.resources.fluentcore.utils.SdkContext;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

public class ARMClient {

    private Azure azure;
    private String resourceGroupName;
    /**
     * Serves both as the IoTApps resource API version in templates and lookups and as the
     * api-version of the subscription, tenant and resource group listings.
     */
    final String API_VERSION = "2018-09-01";
    private AzureTokenCredentials credentials;
    private RequestFactory req;

    /**
     * The same token backs the SDK credentials and the REST request helper; authenticating here
     * also picks the default subscription, so SDK calls go there until setSubscription is called.
     */
    public ARMClient(String accessToken, String tenantId)
            throws InterruptedException, ExecutionException, IOException, URISyntaxException {

        credentials = new AzureCredentials(accessToken, tenantId);
        req = new RequestFactory(accessToken);

        azure = Azure.authenticate(credentials).withDefaultSubscription();

    }

    public ARMClient(String accessToken) throws InterruptedException, ExecutionException, IOException, URISyntaxException {
        // Uses the tenant value "common" when no tenant id is given.
        this(accessToken, "common");
    }

    /**
     * Builds the ARM deployment template as a JSON string holding one Microsoft.IoTCentral/IoTApps
     * resource on the S1 SKU, with name, location, display name, subdomain, template id and users
     * taken from the app.
     */
    private String getTemplate(Application app) {
        JsonObject template = new JsonObject();

        template.addProperty("$schema", "https://schema.management.azure.com/schemas/2015-01-01/deploymentTemplate.json#");
        template.addProperty("contentVersion", "1.0.0.0");
        JsonArray resources = new JsonArray();
        JsonObject resource = new JsonObject();
        resource.addProperty("type", "Microsoft.IoTCentral/IoTApps");
        JsonObject sku = new JsonObject();
        sku.addProperty("name", "S1");
        resource.add("sku", sku);
        resource.addProperty("name", app.getName());
        resource.addProperty("location", app.getLocation());
        resource.addProperty("apiVersion", API_VERSION);
        resource.add("tags", new JsonObject());
        JsonObject properties = new JsonObject();
        properties.addProperty("displayName", app.getDisplayName());
        properties.addProperty("subdomain", app.getSubdomain());

        properties.addProperty("template", app.getTemplate().id());
        User[] users = app.getUsers();
        // The users property is always written: a null or empty user array becomes [], otherwise
        // Gson serializes each User, so a user/role pair becomes an object with user and role
        // keys.
        if (users != null && users.length > 0) {
            properties.add("users", new Gson().toJsonTree(app.getUsers()).getAsJsonArray());
        } else {
            properties.add("users", new JsonArray());
        }
        resource.add("properties", properties);
        resources.add(resource);
        template.add("resources", resources);

        return template.toString();
    }

    /**
     * The name is stored only after the group reports the SUCCEEDED state; on any other state this
     * throws and the previously stored name stays.
     */
    public void createResourceGroup(String resourceGroupName, Region region) throws IOException {
        ResourceGroup resourceGroup = azure.resourceGroups().define(resourceGroupName).withRegion(region).create();

        System.out.println("Provisioning state: " + resourceGroup.provisioningState());

        if (!resourceGroup.provisioningState().equals(ProvisioningState.SUCCEEDED.toString())) {
            throw new IllegalStateException("Error creating resource group");
        }

        this.resourceGroupName = resourceGroupName;
    }

    public void createApplication(Application app) throws IOException {
        if (this.resourceGroupName == null || this.resourceGroupName.equals("")) {
            throw new IllegalArgumentException("Resource group does not exists");
        }

        // The deployment gets a random name built from the dpIOTC prefix and capped at 24
        // characters, and an empty parameter object because the template declares none.
        // Incremental mode leaves other resources already in the group in place.
        Deployment deployment = azure.deployments().define(SdkContext.randomResourceName("dpIOTC", 24))
                .withExistingResourceGroup(this.resourceGroupName).withTemplate(getTemplate(app)).withParameters("{}")
                .withMode(DeploymentMode.INCREMENTAL).create();

        if (!deployment.provisioningState().equals(ProvisioningState.SUCCEEDED.toString())) {
            throw new IllegalStateException("Error creating resource group");
        }
    }

    public Application getAppByName(String applicationName) {

        if (this.resourceGroupName == null || this.resourceGroupName.equals("")) {
            throw new IllegalArgumentException("Resource group does not exists");
        }

        // Looks up the IoTApps resource by name in the stored group with no parent path, and wraps
        // the generic resource in an Application.
        GenericResource rsc = azure.genericResources().get(this.resourceGroupName, "Microsoft.IoTCentral", null, "IoTApps",
                applicationName, API_VERSION);

        return new Application(rsc);

    }

    /**
     * No check is made that the group exists, unlike createResourceGroup, which stores the name
     * only after creation succeeds.
     */
    public void setResourceGroup(String resourceGroupName) {
        this.resourceGroupName = resourceGroupName;
    }

    public Subscription[] listSubscriptions() throws DataException {
        String subJson = req.get("https://management.azure.com/subscriptions?api-version=" + API_VERSION);
        JsonParser parser = new JsonParser();

        // The response must be a JSON object with a value array; any other shape makes the casts
        // throw ClassCastException.
        JsonArray json = (JsonArray) ((JsonObject) parser.parse(subJson)).get("value");
        return new Gson().fromJson(json, Subscription[].class);
    }

    public void setSubscription(String subscriptionId) {
        // Re-authenticates with the stored credentials to bind a new SDK client to the given
        // subscription; the stored resource group name is kept.
        azure = Azure.authenticate(credentials).withSubscription(subscriptionId);
    }

    public void setSubscription(Subscription subscription) {
        setSubscription(subscription.getSubscriptionId());
    }

    public Tenant[] listTenants() throws DataException {
        String tenantsJson = req.get("https://management.azure.com/tenants?api-version=" + API_VERSION);
        JsonParser parser = new JsonParser();

        JsonArray json = (JsonArray) ((JsonObject) parser.parse(tenantsJson)).get("value");
        return new Gson().fromJson(json, Tenant[].class);
    }

    /**
     * The subscription comes from the argument and is independent of the one chosen by
     * setSubscription, because this goes through the REST helper rather than the SDK client.
     */
    public com.github.alsano.iotcentral.service.types.ResourceGroup[] listResourceGroups(String subscriptionId)
            throws DataException {
        String rgJson = req.get("https://management.azure.com/subscriptions/" + subscriptionId + "/resourcegroups?api-version="
                + API_VERSION);
        JsonParser parser = new JsonParser();

        JsonArray json = (JsonArray) ((JsonObject) parser.parse(rgJson)).get("value");
        return new Gson().fromJson(json, com.github.alsano.iotcentral.service.types.ResourceGroup[].class);
    }

}
