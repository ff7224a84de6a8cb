package com.github.alsano.iotcentral.service;

import com.github.alsano.iotcentral.service.types.DeviceTemplate;

/**
 * A device of an IoT Central app, as Gson reads it from the devices API.
 */
public class Device {

	private String deviceId;
	private String name;
	private DeviceTemplate deviceTemplate;

	public String getDeviceId() {
		return deviceId;
	}

	public String getName() {
		return name;
	}

	public DeviceTemplate getDeviceTemplate() {
		return deviceTemplate;
	}

}
