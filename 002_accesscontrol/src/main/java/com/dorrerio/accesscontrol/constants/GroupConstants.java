/*
 * Holds the default group names, their descriptions, a prefix for generated group descriptions and
 * the group type labels, all as string constants with no behaviour.
 */
package com.dorrerio.accesscontrol.constants;

public class GroupConstants {
	/**
	 * The three group names are the same text as the admin, standard and read-only role template
	 * names in RoleConstants.
	 */
	public static final String ADMIN_GROUP_NAME = "Admin";
	public static final String STANDARD_GROUP_NAME = "Standard";
	public static final String READ_ONLY_GROUP_NAME = "Read Only";
	
	public static final String ADMIN_GROUP_DESC = "This group is associated with the Admin role and allows managing users, groups, projects, and auditing all users' actions.";
	public static final String STANDARD_GROUP_DESC = "This group is associated with the Standard role and provides read and write access for all environments, tiers, projects, and features.";
	public static final String READ_ONLY_GROUP_DESC = "This group is associated with the Read Only role and provides read-only access for all environments, tiers, projects, and features.";
	/**
	 * Only a prefix; it ends with a space, so text appended after it stays separated from the word
	 * "for".
	 */
	public static final String SAAS_GROUP_DESC_PREFIX = "Default group for ";
	
	/**
	 * The System and Native labels repeat the text of the matching user type labels in
	 * UserConstants, and System also equals RoleConstants.SYSTEM_ROLE_TYPE.
	 */
	public static final String SYSTEM_GROUP_TYPE = "System";
	public static final String LDAP_GROUP_TYPE = "LDAP";
	public static final String NATIVE_GROUP_TYPE = "Native";
}
