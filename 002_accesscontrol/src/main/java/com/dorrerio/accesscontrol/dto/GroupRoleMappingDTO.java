package com.dorrerio.accesscontrol.dto;

import com.dorrerio.accesscontrol.model.Group;
import com.dorrerio.accesscontrol.model.Role;

import java.util.List;

/**
 * A group with its roles, as the group aggregations project it.
 */
public class GroupRoleMappingDTO extends Group {
	private List<Role> roles; // id, name, desc, type and perm of each

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}
}
