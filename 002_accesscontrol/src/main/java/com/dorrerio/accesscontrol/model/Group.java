package com.dorrerio.accesscontrol.model;

import com.dorrerio.accesscontrol.dto.GroupDTO;

/**
 * A stored group: the fields of GroupDTO and its id. rIds are held as ObjectIds in the
 * database and read back as hex strings.
 */
public class Group extends GroupDTO {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
