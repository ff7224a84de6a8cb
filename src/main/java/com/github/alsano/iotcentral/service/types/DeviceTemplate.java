package com.github.alsano.iotcentral.service.types;

/**
 * A device template: a device's own {id, version}, or a display template whose id is base64 of
 * "id/version" and which carries the name.
 */
public class DeviceTemplate {

	private String id;
	private String version;
	private String name;

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
