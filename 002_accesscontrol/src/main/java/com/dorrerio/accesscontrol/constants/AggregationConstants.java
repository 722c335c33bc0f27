/*
 * Holds the string keys for record fields in one place, covering the identifier key, user and role
 * id lists, contact fields and role attributes. Every member is a static final string, so each
 * caller spells a field the same way.
 */
package com.dorrerio.accesscontrol.constants;

public class AggregationConstants {
	public static final String FIELD_ID = "_id";

    public static final String FIELD_USER_IDS = "userIds";
    public static final String FIELD_ROLE_IDS = "roleIds";
    /**
     * These two values equal CollectionNames.USERS and CollectionNames.ROLES, so a field key and a
     * collection name can be the same string.
     */
    public static final String FIELD_USERS = "users";
    public static final String FIELD_ROLES = "roles";

    public static final String FIELD_NAME = "name";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DESC = "desc";

    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_MOB = "mob";

    public static final String FIELD_ROLE_NAME = "roleName";
    public static final String FIELD_ROLE_DESC = "roleDescription";
    public static final String FIELD_ROLE_PERMISSION_TYPE = "rolePermissionType";

    public static final String FIELD_ACCESS_RIGHTS = "accessRights";
}
