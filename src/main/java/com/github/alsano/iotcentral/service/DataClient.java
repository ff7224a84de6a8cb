/*
 * Reads and creates IoT Central applications and devices through the v1-beta REST API, using one
 * RequestFactory built from the access token with fixed JSON headers. Device listing joins each
 * device's template id and version with the application's display templates to fill in template
 * names. Several other calls build on that listing: name and id lookups, template filtering, and
 * listTemplates, which in turn feeds the three-argument createDevice. Each of these refetches the
 * full device and template lists, so each costs at least two GETs. Device credentials come from
 * the application's DPS settings.
 */
package com.github.alsano.iotcentral.service;

import com.github.alsano.iotcentral.service.exceptions.DataException;
import com.github.alsano.iotcentral.service.helpers.RequestFactory;
import com.github.alsano.iotcentral.service.helpers.VersionUtility;
import com.github.alsano.iotcentral.service.types.DeviceTemplate;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.azure.sdk.iot.deps.util.Base64;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class DataClient {

    private String accessToken;
    private RequestFactory req;

    public DataClient(String accessToken) throws InterruptedException, ExecutionException, IOException, URISyntaxException {

        this.accessToken = accessToken;
        this.req = new RequestFactory(this.accessToken);
        // The headers are set once here, so the random x-ms-client-request-id is generated when
        // the client is built and handed to the request helper along with the other headers.
        HashMap<String, String> headers = new HashMap<String, String>() {
            {
                put("Content-Type", "application/json; charset=utf-8");
                put("x-ms-client-request-id", UUID.randomUUID().toString());
                put("x-forwarded-port", "443");
                put("accept-language", "en-US");
            }
        };
        req.setHeaders(headers);

    }

    /**
     * Fetches every app with listApps and scans them; a null resourceGroup throws
     * NullPointerException because equals is called on it.
     */
    public Application getAppByName(String resourceGroup, String applicationName) throws DataException {
        for (Application app : listApps()) {
            // The first app with both that name and that resource group, or null if none has both.
            if (app.getName().equals(applicationName) && resourceGroup.equals(app.getResourceGroup())) {
                return app;
            }
        }
        return null;
    }

    public Application getApp(String applicationId) throws DataException {
        String appJson = req.get("https://api.azureiotcentral.com/v1-beta/applications/" + applicationId);
        return new Gson().fromJson(appJson, Application.class);
    }

    public Application[] listApps() throws DataException {
        String appsJson = req.get("https://api.azureiotcentral.com/v1-beta/applications");
        JsonParser parser = new JsonParser();

        // Applications come from the value array of the response object; a different shape makes
        // the casts throw ClassCastException.
        JsonArray json = (JsonArray) ((JsonObject) parser.parse(appsJson)).get("value");
        return new Gson().fromJson(json, Application[].class);

    }

    /**
     * Makes two GETs, one for the device list and one for the application's display templates,
     * then names each device's template after the display template whose decoded id and version
     * match. A device whose template matches none keeps whatever name Gson gave it.
     */
    public Device[] listDevices(String applicationId) throws DataException {
        String devicesJsonString = req.get("https://api.azureiotcentral.com/v1-beta/applications/" + applicationId + "/devices");
        JsonParser parser = new JsonParser();

        JsonArray devJson = (JsonArray) ((JsonObject) parser.parse(devicesJsonString)).get("value");
        String templatesJsonString = req.get(
                "https://api.azureiotcentral.com/v1-beta/display/applications/" + applicationId + "/deviceTemplates");
        JsonArray tempjson = (JsonArray) ((JsonObject) parser.parse(templatesJsonString)).get("value");

        Device[] devices = new Gson().fromJson(devJson, Device[].class);
        DeviceTemplate[] templates = new Gson().fromJson(tempjson, DeviceTemplate[].class);

        for (DeviceTemplate template : templates) {
            // Display template ids are base64 of "id/version"
            String tempId = new String(Base64.decodeBase64Local(template.getId().getBytes()));
            // Decoded ids must contain a slash. A decoded "abc/1.0.0" yields id "abc" and version
            // "1.0.0". One without a slash makes the [1] index throw
            // ArrayIndexOutOfBoundsException, and anything after a second slash is dropped.
            String id = tempId.split("/")[0];
            String ver = tempId.split("/")[1];
            for (Device device : devices) {
                DeviceTemplate currentTemp = device.getDeviceTemplate();

                // A device with a null template, or a template with a null id, throws
                // NullPointerException here.
                if (currentTemp.getId().equals(id) && currentTemp.getVersion().equals(ver)) {
                    currentTemp.setName(template.getName());
                }
            }
        }
        return devices;

    }

    /**
     * Filters on template id only, so devices on every version of that template are returned; an
     * unknown id gives an empty array.
     */
    public Device[] listDevices(String applicationId, String templateId) throws DataException {
        Device[] devices = listDevices(applicationId);
        ArrayList<Device> filtered = new ArrayList<Device>();
        for (Device dev : devices) {
            if (dev.getDeviceTemplate().getId().equals(templateId)) {
                filtered.add(dev);
            }
        }
        return filtered.toArray(new Device[] {});
    }

    public Device getDeviceByName(String applicationId, String deviceName) throws DataException {
        Device[] devices = listDevices(applicationId);
        for (Device dev : devices) {
            if (dev.getName().equals(deviceName)) {
                return dev;
            }
        }
        return null;
    }

    public Device getDeviceById(String applicationId, String deviceId) throws DataException {
        Device[] devices = listDevices(applicationId);
        for (Device dev : devices) {
            if (dev.getDeviceId().equals(deviceId)) {
                return dev;
            }
        }
        return null;
    }

    public DeviceTemplate[] listTemplates(String applicationId) throws DataException {

        HashMap<String, DeviceTemplate> models = new HashMap<String, DeviceTemplate>();
        Device[] devices = listDevices(applicationId);
        for (Device device : devices) {
            // Keeps one template per id, taken from the devices, so a template that no device uses
            // is never listed. When an id repeats, the later device's template replaces the stored
            // one whenever VersionUtility.compare(stored, new) is zero or below, so on equal
            // versions the last device seen wins.
            if (models.containsKey(device.getDeviceTemplate().getId())) {
                if (VersionUtility.compare(models.get(device.getDeviceTemplate().getId()).getVersion(),
                        device.getDeviceTemplate().getVersion()) <= 0) {
                    models.put(device.getDeviceTemplate().getId(), device.getDeviceTemplate());
                }
            } else {
                models.put(device.getDeviceTemplate().getId(), device.getDeviceTemplate());
            }
        }

        // Order follows HashMap iteration, not device order.
        return models.values().toArray(new DeviceTemplate[] {});

    }

    public Device createDevice(String applicationId, String deviceName, String modelId, String modelVersion) throws DataException {
        // The device id defaults to the lower-cased name, so "Sensor-A" becomes "sensor-a".
        return createDevice(applicationId, deviceName, deviceName.toLowerCase(), modelId, modelVersion);
    }

    public Device createDevice(String applicationId, String deviceName, String deviceId, String modelId, String modelVersion)
            throws DataException {
        JsonObject body = new JsonObject();
        body.addProperty("name", deviceName);
        body.addProperty("deviceId", deviceId);
        // Devices created here are always marked as not simulated.
        body.addProperty("simulated", false);
        JsonObject deviceTemplate = new JsonObject();
        deviceTemplate.addProperty("id", modelId);
        deviceTemplate.addProperty("version", modelVersion);
        body.add("deviceTemplate", deviceTemplate);
        String devicesJson = req.post("https://api.azureiotcentral.com/v1-beta/applications/" + applicationId + "/devices",
                body.toString());
        return new Gson().fromJson(devicesJson, Device.class);
    }

    public Device createDevice(String applicationId, String deviceName, String modelId) throws DataException {
        DeviceTemplate[] temps = listTemplates(applicationId);
        // Falls back to "1.0.0" when no device in the app uses modelId yet, because listTemplates
        // only knows templates that devices reference. Ids are unique in that list, so at most one
        // entry matches.
        String version = "1.0.0";
        for (DeviceTemplate dt : temps) {
            if (dt.getId().equals(modelId)) {
                version = dt.getVersion();
            }
        }

        return createDevice(applicationId, deviceName, modelId, version);

    }

    /**
     * Takes idScope from the top-level object and the keys from each enrollment group whose
     * attestation type is symmetricKey. If several groups qualify, the last one's keys are
     * returned; if none does, the result is null.
     */
    public DeviceCredentials getCredentials(String applicationId) throws DataException {
        DeviceCredentials credentials = null;
        String dpsJson = req.get("https://api.azureiotcentral.com/v1-beta/applications/" + applicationId + "/dps");
        JsonParser parser = new JsonParser();

        JsonObject json = (JsonObject) parser.parse(dpsJson);
        JsonArray enrollmentGroups = (JsonArray) json.get("enrollmentGroups");
        for (JsonElement enrollment : enrollmentGroups) {
            JsonObject attestation = (JsonObject) ((JsonObject) enrollment).get("attestation");
            // Each enrollment group must have an attestation object with a type string, or the
            // casts and getAsString calls throw.
            if (attestation.getAsJsonPrimitive("type").getAsString().equals("symmetricKey")) {
                JsonObject keys = (JsonObject) attestation.get("symmetricKey");
                credentials = new DeviceCredentials(json.get("idScope").getAsString(),
                        keys.get("primaryKey").getAsString(),
                        keys.get("secondaryKey").getAsString());
            }
        }

        return credentials;
    }

}
