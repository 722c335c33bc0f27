package com.dorrerio.accesscontrol.dto;

import com.dorrerio.accesscontrol.model.Role;

/**
 * A role as the role queries of RoleServiceImpl return it: every stored field, with the id as a
 * string.
 */
public class RoleUserMappingDTO extends Role {
}
