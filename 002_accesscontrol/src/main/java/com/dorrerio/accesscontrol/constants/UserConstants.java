/*
 * Names the built-in user accounts, the user type labels and a fixed resource identifier as string
 * constants.
 */
package com.dorrerio.accesscontrol.constants;

public class UserConstants {
	public static final String ROOT_USER = "dorrerio";
	public static final String SAAS_ROOT_USER = "admin@saas.example";
    public static final String SAAS_ROOT_USER_PASSWORD = "<SAAS_ROOT_USER_PASSWORD>";
	public static final String GUEST_USER = "guest";
	public static final String INTERNAL_USER = "nsrepo.dorrerio";
	
	/**
	 * The System, Native and LDAP labels share their text with the group type labels in
	 * GroupConstants.
	 */
	public static final String SYSTEM_USER_TYPE = "System";
	public static final String NATIVE_USER_TYPE = "Native";
	public static final String LDAP_USER_TYPE = "LDAP";
	public static final String OKTA_USER_TYPE = "OKTA";
	public static final String AZURE_DEVOPS_RESOURCE_NAME = "499b84ac-1321-427f-aa17-267ca6975798";
}
