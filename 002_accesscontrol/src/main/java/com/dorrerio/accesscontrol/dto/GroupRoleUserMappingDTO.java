package com.dorrerio.accesscontrol.dto;

import com.dorrerio.accesscontrol.model.User;
import java.util.List;

/**
 * A group with its roles and its users, as fetchGroupResponseById projects it.
 */
public class GroupRoleUserMappingDTO extends GroupRoleMappingDTO {
	private List<User> users; // id, name, email and utype of each user whose gIds hold the group

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}
}
