package com.github.alsano.iotcentral.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.alsano.iotcentral.service.exceptions.DataException;
import com.github.alsano.iotcentral.service.helpers.RequestFactory;
import com.github.alsano.iotcentral.service.types.DeviceTemplate;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AzureStandIn;

public class DataClientTest {

    private static final String APP = "bfdc744f-bc49-44e7-8289-98f733639918";
    private static final String MXCHIP = "130772c7-97dd-4a76-bbdb-9209888293f6";
    private static final String RASPBERRYPI = "4982cf0d-dfe2-461f-864e-948bc3e82124";
    private static AzureStandIn standIn;
    private static DataClient client;

    @BeforeClass
    public static void start() throws Exception {
        standIn = AzureStandIn.start();
        client = new DataClient(AadAuth.getTokenWithUsernameAndPassword(AadAuthTest.IOTC, AadAuthTest.USER,
                AadAuthTest.PASSWORD).getAccessToken());
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    private static Map<String, String> templateNames(Device[] devices) {
        Map<String, String> names = new HashMap<>();
        for (Device device : devices) {
            names.put(device.getDeviceId(), device.getDeviceTemplate().getName());
        }
        return names;
    }

    @Test
    public void findsAnAppByIdAndByGroupAndName() throws Exception {
        assertEquals("Contoso DevKit", client.getApp(APP).getDisplayName());
        assertEquals(APP, client.getAppByName("contoso-iot", "contoso-devkit").getId());
        assertNull(client.getAppByName("other-group", "contoso-devkit"));
        try {
            client.getApp("unknown");
            fail("an unknown app was found");
        } catch (DataException e) {
            assertNull(e.getCode());
        }
    }

    @Test
    public void listsDevicesWithTheirTemplateNames() throws Exception {
        Map<String, String> all = templateNames(client.listDevices(APP));
        assertEquals("mxchip", all.get("kitchen"));
        assertEquals("mxchip v2", all.get("garage"));
        assertEquals("raspberrypi", all.get("garden"));
        Map<String, String> mxchip = templateNames(client.listDevices(APP, MXCHIP));
        assertTrue(mxchip.containsKey("kitchen") && mxchip.containsKey("garage"));
        assertTrue(!mxchip.containsValue("raspberrypi"));
    }

    @Test
    public void findsADeviceByNameAndById() throws Exception {
        assertEquals("garage", client.getDeviceByName(APP, "Garage").getDeviceId());
        assertEquals("Garden", client.getDeviceById(APP, "garden").getName());
        assertNull(client.getDeviceByName(APP, "Attic"));
        assertNull(client.getDeviceById(APP, "attic"));
    }

    @Test
    public void listsEachTemplateOnceAtItsHighestVersion() throws Exception {
        DeviceTemplate[] templates = client.listTemplates(APP);
        assertEquals(2, templates.length);
        for (DeviceTemplate template : templates) {
            assertEquals(template.getId().equals(MXCHIP) ? "1.10.0" : "1.0.0", template.getVersion());
        }
    }

    @Test
    public void createsDevicesInEachForm() throws Exception {
        client.createDevice(APP, "Porch", "porch-1", RASPBERRYPI, "1.0.0");
        assertEquals("1.10.0", client.createDevice(APP, "Hall", MXCHIP).getDeviceTemplate().getVersion());
        assertEquals("sensor01", client.createDevice(APP, "Sensor01", MXCHIP, "1.9.0").getDeviceId());
        Map<String, String> all = templateNames(client.listDevices(APP));
        assertEquals("raspberrypi", all.get("porch-1"));
        assertEquals("mxchip v2", all.get("hall"));
        assertEquals("mxchip", all.get("sensor01"));
        try {
            client.createDevice(APP, "Kitchen again", "kitchen", MXCHIP, "1.9.0");
            fail("a taken device id was created");
        } catch (DataException e) {
            assertEquals(DataException.IOTCENTRAL_DATA_EXCEPTION_CODES.CONFLICT, e.getCode());
        }
    }

    @Test
    public void givesTheAppsDeviceCredentials() throws Exception {
        DeviceCredentials credentials = client.getCredentials(APP);
        assertTrue(credentials.getIdScope().matches("0ne[0-9A-F]{8}"));
        assertEquals(88, credentials.getPrimaryKey().length());
        assertTrue(!credentials.getSecondaryKey().equals(credentials.getPrimaryKey()));
    }

    @Test
    public void aReplyWithNoBodyAndAnotherStatusIsADataException() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            new RequestFactory("token").put("http://127.0.0.1:" + server.getAddress().getPort() + "/", "{}");
            fail("a 204 reply was taken as success");
        } catch (DataException e) {
            assertNull(e.getCode());
        } finally {
            server.stop(0);
        }
    }

}
