/*
 * Pairs a user identifier with a role; when ARMClient builds a deployment template, Gson
 * serializes each instance to an object with user and role keys.
 */
package com.github.alsano.iotcentral.service;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;
	private String user;
	private String role;

	public User(String user, String role) {
		this.user = user;
		this.role = role;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

}
