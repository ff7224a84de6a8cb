/*
 * Holds a DPS ID scope together with the primary and secondary symmetric keys, as filled in by
 * DataClient.getCredentials. Fields can be set with the bean setters or with the fluent methods,
 * which return this so that calls chain. The no-argument constructor leaves all three fields null.
 */
package com.github.alsano.iotcentral.service;

public class DeviceCredentials {
	private String idScope;
	private String primaryKey;
	private String secondaryKey;

	public DeviceCredentials() {

	}

	public DeviceCredentials(String idScope, String primaryKey, String secondaryKey) {
		this.idScope = idScope;
		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;
	}

	public String getIdScope() {
		return idScope;
	}

	public void setIdScope(String idScope) {
		this.idScope = idScope;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getSecondaryKey() {
		return secondaryKey;
	}

	public void setSecondaryKey(String secondaryKey) {
		this.secondaryKey = secondaryKey;
	}

	public DeviceCredentials IdScope(String idScope) {
		this.idScope = idScope;
		return this;
	}

	public DeviceCredentials primaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
		return this;
	}

	public DeviceCredentials secondaryKey(String secondaryKey) {
		this.secondaryKey = secondaryKey;
		return this;
	}

}
