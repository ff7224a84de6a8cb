package com.github.alsano.iotcentral.service;

import com.github.alsano.iotcentral.service.templates.IoTCTemplate;
import com.microsoft.azure.management.resources.GenericResource;

import java.util.Map;

/**
 * An IoT Central app. Gson reads it from the IoT Central JSON, ARMClient builds it from the ARM
 * resource, and a caller describes a new one for ARMClient.createApplication. Its id is the
 * application id that every DataClient call takes, and the template travels as its id string.
 */
public class Application {

	private String id;
	private String name;
	private String displayName;
	private String subdomain;
	private String template;
	private String location;
	private String resourceGroup;
	private User[] users;

	public Application(String name, String displayName, String subdomain, String location, IoTCTemplate template,
			User[] users) {
		this.name = name;
		this.displayName = displayName;
		this.subdomain = subdomain;
		this.location = location;
		this.template = template.id();
		this.users = users;
	}

	/**
	 * Reads a Microsoft.IoTCentral/IoTApps resource, whose properties hold the application id,
	 * display name, subdomain and template id.
	 */
	public Application(GenericResource resource) {
		Map<?, ?> properties = (Map<?, ?>) resource.properties();
		this.id = (String) properties.get("applicationId");
		this.name = resource.name();
		this.displayName = (String) properties.get("displayName");
		this.subdomain = (String) properties.get("subdomain");
		this.template = (String) properties.get("template");
		this.location = resource.regionName();
		this.resourceGroup = resource.resourceGroupName();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSubdomain() {
		return subdomain;
	}

	/**
	 * Gives a new instance of the template that the id names.
	 */
	public IoTCTemplate getTemplate() {
		try {
			return IoTCTemplate.getTemplate(template);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getLocation() {
		return location;
	}

	public String getResourceGroup() {
		return resourceGroup;
	}

	public User[] getUsers() {
		return users;
	}

}
