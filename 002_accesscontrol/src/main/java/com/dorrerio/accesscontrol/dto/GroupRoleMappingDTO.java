package com.dorrerio.accesscontrol.dto;

import com.dorrerio.accesscontrol.model.Role;
import java.util.List;

/**
 * A group with its roles, as the group aggregations project it.
 */
public class GroupRoleMappingDTO {
	private String id;
	private String name;
	private String desc;
	private String type;
	private Long con; // created on
	private Long mon; // modified on
	private String cby; // created by
	private List<String> environments;
	private List<Role> roles; // id, name, desc, type and perm of each

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getCon() {
		return con;
	}

	public void setCon(Long con) {
		this.con = con;
	}

	public Long getMon() {
		return mon;
	}

	public void setMon(Long mon) {
		this.mon = mon;
	}

	public String getCby() {
		return cby;
	}

	public void setCby(String cby) {
		this.cby = cby;
	}

	public List<String> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<String> environments) {
		this.environments = environments;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}
}
