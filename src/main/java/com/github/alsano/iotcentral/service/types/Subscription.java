package com.github.alsano.iotcentral.service.types;

/**
 * An Azure subscription, as Gson reads it from Resource Manager's subscription list.
 */
public class Subscription {

	private String subscriptionId;
	private String displayName;
	private String state;
	private String tenantId;

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getState() {
		return state;
	}

	public String getTenantId() {
		return tenantId;
	}

}
