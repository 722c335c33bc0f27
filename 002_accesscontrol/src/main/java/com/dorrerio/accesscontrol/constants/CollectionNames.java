/*
 * Names the stored collections for users, roles, groups and per-user MFA settings as string
 * constants.
 */
package com.dorrerio.accesscontrol.constants;

public class CollectionNames {
    public static final String USERS = "users";
    public static final String ROLES = "roles";
    public static final String GROUPS = "groups";
    public static final String MFA = "mfa_user_config";
}
