package com.github.alsano.iotcentral.service.types;

/**
 * An Azure AD tenant, as Gson reads it from Resource Manager's tenant list.
 */
public class Tenant {

	private String tenantId;

	public String getTenantId() {
		return tenantId;
	}

}
