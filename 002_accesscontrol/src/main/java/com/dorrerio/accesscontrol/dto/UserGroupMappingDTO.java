package com.dorrerio.accesscontrol.dto;

import com.dorrerio.accesscontrol.model.Group;
import java.util.List;

/**
 * A user with the groups of its gIds, as the user aggregations project it.
 */
public class UserGroupMappingDTO {
	private String id;
	private String name;
	private String email;
	private String dn; // display name
	private Long mob; // mobile number
	private String utype; // user type
	private Long con; // created on
	private Long mon; // modified on
	private String cby; // created by
	private List<Group> groups; // id, name, type and desc of each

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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public Long getMob() {
		return mob;
	}

	public void setMob(Long mob) {
		this.mob = mob;
	}

	public String getUtype() {
		return utype;
	}

	public void setUtype(String utype) {
		this.utype = utype;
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

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}
}
