/*
 * Collects the login form's fields and the user's details in memory, and turns the login fields
 * into the request body. Every field starts empty, or at a fixed default, so the getters return
 * empty strings rather than null until a setter runs.
 */
package com.tordenex.main.bookshelf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user who logs in: the login form's fields and what the service and the database report.
 */
public class UserModel {

	private String name = "";
	private String userId = "";
	private String organizationCode = "";
	private String orgId = "";
	private String role = "";
	private String userReference = "";
	private String email = "";
	private String password = "";
	private String imageUrl = "";
	private String serviceUrl = "";
	private Boolean loggedIn = false;
	/**
	 * Starts at 1 and is sent in the login body as set.
	 */
	private int rapplesModelType = 1;

	/** The login request's body. */
	public String toLoginJson() {
		// The body carries email, password and organizationCode, plus a deviceInfo object with the
		// platform and the model reported by Build.MODEL, and rapplesModelType.
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
			json.put("password", password);
			json.put("organizationCode", organizationCode);
			json.put("deviceInfo", new JSONObject().put("platform", "android").put("model", android.os.Build.MODEL));
			json.put("rapplesModelType", rapplesModelType);
		} catch (JSONException e) {
			// On a JSONException the keys put before the failure are still returned in the body.
			e.printStackTrace();
		}
		return json.toString();
	}

	public String getFullName() {
		// Returns the value given to setName.
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOrganizationCode() {
		return organizationCode;
	}

	public void setOrganizationCode(String organizationCode) {
		this.organizationCode = organizationCode;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setUserReference(String userReference) {
		this.userReference = userReference;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/** Never null; empty when the user has no service of their own. */
	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setLoggedIn(Boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void setRapplesModelType(int rapplesModelType) {
		this.rapplesModelType = rapplesModelType;
	}
}
