package com.dorrerio.accesscontrol.dto;

import com.dorrerio.accesscontrol.model.Group;
import com.dorrerio.accesscontrol.model.User;

import java.util.List;

/**
 * A user with the groups of its gIds, as the user aggregations project it.
 */
public class UserGroupMappingDTO extends User {
	private List<Group> groups; // id, name, type and desc of each

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}
}
