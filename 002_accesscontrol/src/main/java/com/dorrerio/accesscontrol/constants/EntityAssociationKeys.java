/*
 * Short field keys that link users to groups and groups to roles.
 */
package com.dorrerio.accesscontrol.constants;

public class EntityAssociationKeys {
	public static final String USER_GROUP_IDS = "gIds";
	public static final String GROUP_ROLE_IDS = "rIds";
}
