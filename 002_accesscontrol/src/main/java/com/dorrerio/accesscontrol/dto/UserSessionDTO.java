package com.dorrerio.accesscontrol.dto;

import java.util.List;
import java.util.Map;

/**
 * Holds one user's session state: username, productKey, roles, userType, three permission maps and
 * a login time in epoch milliseconds. The full constructor stamps loginTimestamp from the clock.
 * The empty constructor leaves it 0 and every reference null, so a caller using the empty
 * constructor must call setLoginTimestamp itself if the time matters.
 */
public class UserSessionDTO {
	private String username;
	private String productKey;
	private List<String> roles;
	/**
	 * Two-level map from a string key to string-keyed Integer values; featurePermissions has the
	 * same shape.
	 */
	private Map<String, Map<String, Integer>> projectPermissions;
	private Map<String, Map<String, Integer>> featurePermissions;
	/**
	 * Values are typed Object, so readers must cast each entry to whatever type the filling code
	 * put there.
	 */
	private Map<String, Object> tierPermissions;
	private long loginTimestamp; // Timestamp for session creation or last activity
	private String userType;

	public UserSessionDTO(String username, String productKey, List<String> roles,
			Map<String, Map<String, Integer>> projectPermissions, Map<String, Map<String, Integer>> featurePermissions,
			Map<String, Object> tierPermissions, String userType) {
		this.username = username;
		this.productKey = productKey;
		// The list and maps are kept by reference, so changes the caller makes to roles or the
		// maps after construction show in this object.
		this.roles = roles;
		this.projectPermissions = projectPermissions;
		this.featurePermissions = featurePermissions;
		this.tierPermissions = tierPermissions;
		// System.currentTimeMillis gives milliseconds since the Unix epoch at construction, not at
		// the time the session is later stored or read.
		this.loginTimestamp = System.currentTimeMillis(); // Set to current time by default
		this.userType = userType;
	}

	// Default constructor
	public UserSessionDTO() {
	}

	// Getters and Setters
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}

	public Map<String, Map<String, Integer>> getProjectPermissions() {
		return projectPermissions;
	}

	public void setProjectPermissions(Map<String, Map<String, Integer>> projectPermissions) {
		this.projectPermissions = projectPermissions;
	}

	public Map<String, Map<String, Integer>> getFeaturePermissions() {
		return featurePermissions;
	}

	public void setFeaturePermissions(Map<String, Map<String, Integer>> featurePermissions) {
		this.featurePermissions = featurePermissions;
	}

	public Map<String, Object> getTierPermissions() {
		return tierPermissions;
	}

	public void setTierPermissions(Map<String, Object> tierPermissions) {
		this.tierPermissions = tierPermissions;
	}

	public long getLoginTimestamp() {
		return loginTimestamp;
	}

	public void setLoginTimestamp(long loginTimestamp) {
		this.loginTimestamp = loginTimestamp;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	@Override
	public String toString() {
		return "UserSessionDTO [username=" + username + ", productKey=" + productKey + ", roles=" + roles
				+ ", projectPermissions=" + projectPermissions + ", featurePermissions=" + featurePermissions
				+ ", tierPermissions=" + tierPermissions + ", loginTimestamp=" + loginTimestamp + ", userType="
				+ userType + "]";
	}

}
