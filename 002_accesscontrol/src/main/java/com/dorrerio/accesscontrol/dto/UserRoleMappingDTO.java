package com.dorrerio.accesscontrol.dto;

import com.dorrerio.accesscontrol.model.Role;
import com.dorrerio.accesscontrol.model.User;

import java.util.List;

/**
 * A user with the roles it holds through its groups, as the user-role aggregation projects it.
 */
public class UserRoleMappingDTO extends User {
	private List<Role> roles; // the roles of all the user's groups

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}
}
