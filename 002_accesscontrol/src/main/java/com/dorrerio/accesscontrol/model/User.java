package com.dorrerio.accesscontrol.model;

import com.dorrerio.accesscontrol.dto.UserDTO;

/**
 * A stored user: the fields of UserDTO and its id. gIds are held as ObjectIds in the
 * database and read back as hex strings.
 */
public class User extends UserDTO {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
