/*
 * Wraps a bearer token obtained elsewhere in the Azure SDK's token credential type for the public
 * Azure cloud. getToken ignores the requested resource and returns the same stored token every
 * time.
 */
package com.github.alsano.iotcentral.service.helpers;

import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.AzureTokenCredentials;

import java.io.IOException;

public class AzureCredentials extends AzureTokenCredentials {

	private String accessToken;

	public AzureCredentials(String token, String tenantId) {
		super(AzureEnvironment.AZURE, tenantId);
		this.accessToken = token;
	}

	@Override
	public String getToken(String resource) throws IOException {
		return this.accessToken;
	}

}
