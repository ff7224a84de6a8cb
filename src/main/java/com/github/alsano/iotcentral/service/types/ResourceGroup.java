package com.github.alsano.iotcentral.service.types;

/**
 * A resource group of a subscription, as Gson reads it from Resource Manager's list.
 */
public class ResourceGroup {

	private String name;
	private String location;

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

}
