/*
 * Defines role types, permission names, role template names and descriptions, and three lookup
 * maps that static blocks fill. PERMISSION_LEVELS turns a permission name into an int level, and
 * REVERSED_PERMISSION_LEVELS turns the level back into the name. DEFAULT_ROLE_TEMPLATE_VALUE_MAP
 * gives each template its default permission name. The maps chain: a template name yields a
 * permission name, which yields a level. The forward and reverse maps hold the same three pairs,
 * so a change to one must be made in the other.
 */
package com.dorrerio.accesscontrol.constants;

import java.util.HashMap;
import java.util.Map;

public class RoleConstants {
    public static final String SYSTEM_ROLE_TYPE = "System";
    public static final String CUSTOM_ROLE_TYPE = "Custom";

    public static final String PERMISSION_READ_WRITE = "ReadWrite";
    public static final String PERMISSION_READ = "Read";
    public static final String PERMISSION_NONE = "NoPermission";

    // roles template names
    public static final String SAAS_ADMIN_ROLE_TEMPLATE = "SaasAdmin";
    public static final String ADMIN_ROLE_TEMPLATE = "Admin";
    public static final String STANDARD_ROLE_TEMPLATE = "Standard";
    public static final String READ_ONLY_ROLE_TEMPLATE = "Read Only";

    // roles template description
    public static final String ADMIN_ROLE_TEMPLATE_DESC = "Other than read write, it will have more access to do like add/update/delete users/groups/projects/, Audit log for all users";
    public static final String STANDARD_ROLE_TEMPLATE_DESC = "It will have access to read and write for all environments and tiers, all project/sub-project and all features.";
    public static final String READ_ONLY_ROLE_TEMPLATE_DESC = "It will have read only access for all environments and tiers, all project/sub-projects and all features. " +
            "User cannot write anything like cannot add/update any favorite, cannot add rules etc.";
    public static final String SAAS_ADMIN_ROLE_TEMPLATE_DESC = "Other than read write,it will have more access to do like add/update/delete users/groups/projects/accounts/kubernetes " +
            "Cluster/Node/Pod , Audit log for all users.";

    /**
     * KEY_ALL holds the same text as ALL, so either constant matches a stored "All".
     */
    public static final String ALL = "All";

    // permissions
    public static final int PERMISSION_LEVEL_READ_WRITE_ALL = 6;
    /**
     * The levels are 6, 4 and 0 for ReadWrite, Read and NoPermission. A level outside these three
     * has no entry, so a reverse lookup of, say, 5 returns null.
     */
    public static final int PERMISSION_LEVEL_READ_ALL = 4;
    public static final int PERMISSION_LEVEL_PERMISSION_NONE = 0;
    public static final String KEY_ALL = "All";
    public static final String KEY_PATTERNS = "Patterns";
    public static final String KEY_SELECTED_TIERS = "SelectedTiers";

    public static final Map<String, Integer> PERMISSION_LEVELS = new HashMap<>();

    static {
        // Each static block runs once when the class loads. Field initializers and static blocks
        // run in textual order, so the map is already assigned when its block fills it.
        PERMISSION_LEVELS.put(PERMISSION_READ_WRITE, PERMISSION_LEVEL_READ_WRITE_ALL);
        PERMISSION_LEVELS.put(PERMISSION_READ, PERMISSION_LEVEL_READ_ALL);
        PERMISSION_LEVELS.put(PERMISSION_NONE, PERMISSION_LEVEL_PERMISSION_NONE);
    }

    public static final Map<String, String> DEFAULT_ROLE_TEMPLATE_VALUE_MAP = new HashMap<>();

    static {
        DEFAULT_ROLE_TEMPLATE_VALUE_MAP.put(SAAS_ADMIN_ROLE_TEMPLATE, PERMISSION_READ_WRITE);
        DEFAULT_ROLE_TEMPLATE_VALUE_MAP.put(ADMIN_ROLE_TEMPLATE, PERMISSION_READ_WRITE);
        DEFAULT_ROLE_TEMPLATE_VALUE_MAP.put(STANDARD_ROLE_TEMPLATE, PERMISSION_READ_WRITE);
        // Trace: "Read Only" maps to "Read", whose level in PERMISSION_LEVELS is 4. The other
        // three templates map to ReadWrite, which is level 6.
        DEFAULT_ROLE_TEMPLATE_VALUE_MAP.put(READ_ONLY_ROLE_TEMPLATE, PERMISSION_READ);
    }

    // map to easily reverse-lookup permissions based on int value.
    public static final Map<Integer, String> REVERSED_PERMISSION_LEVELS = new HashMap<>();

    static {
        // Looking up 6 returns ReadWrite and looking up 4 returns Read, the inverse of the pairs
        // above.
        REVERSED_PERMISSION_LEVELS.put(PERMISSION_LEVEL_READ_WRITE_ALL, PERMISSION_READ_WRITE);
        REVERSED_PERMISSION_LEVELS.put(PERMISSION_LEVEL_READ_ALL, PERMISSION_READ);
        REVERSED_PERMISSION_LEVELS.put(PERMISSION_LEVEL_PERMISSION_NONE, PERMISSION_NONE);
    }
}
