package com.dorrerio.accesscontrol.model;

import com.dorrerio.accesscontrol.dto.RoleDTO;

/**
 * A stored role: the fields of RoleDTO and its id.
 */
public class Role extends RoleDTO {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
