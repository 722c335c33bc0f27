/*
 * Carries one user's data as a mutable bean: strings for name, email, pwh, dn, utype and cby, Long
 * values for mob, con and mon, a list gIds and an int accId. It is built empty or through the
 * nine-argument constructor, then completed with setters.
 */
package com.dorrerio.accesscontrol.dto;

import java.util.List;

public class UserDTO {
	private String name; // User's full name
	private String email; // Email of the user
	private String pwh; // Password hash or password (as per model)
	private String dn; // Display name
	private Long mob; // Mobile number
	private String utype; // User type
	private Long con; // Created on
	private Long mon; // Modified on
	private String cby; // Created by
	private List<String> gIds; // List of group IDs the user belongs to
	/**
	 * Being a primitive int, accId defaults to 0 when unset, unlike the Long fields, which default
	 * to null.
	 */
	private int accId; // Account ID associated with the user

	public UserDTO() {
	}

	/**
	 * Sets every field except dn and gIds, which stay null until setDn and setgIds are called;
	 * mob, con and mon may be passed as null because they are boxed.
	 */
	public UserDTO(String name, String email, String pwh, Long mob, String utype, Long con, Long mon, String cby,
			int accId) {
		this.name = name;
		this.email = email;
		this.pwh = pwh;
		this.mob = mob;
		this.utype = utype;
		this.con = con;
		this.mon = mon;
		this.cby = cby;
		this.accId = accId;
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

	public String getPwh() {
		return pwh;
	}

	public void setPwh(String pwh) {
		this.pwh = pwh;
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

	public List<String> getgIds() {
		return gIds;
	}

	/**
	 * Stores the given list reference itself, so the caller and this object share one list.
	 */
	public void setgIds(List<String> gIds) {
		this.gIds = gIds;
	}

	public int getAccId() {
		return accId;
	}

	public void setAccId(int accId) {
		this.accId = accId;
	}

	@Override
	public String toString() {
		return "UserDTO [name=" + name + ", email=" + email + ", pwh=" + pwh + ", dn=" + dn + ", mob=" + mob
				+ ", utype=" + utype + ", con=" + con + ", mon=" + mon + ", cby=" + cby + ", gIds=" + gIds + ", accId="
				+ accId + "]";
	}

}
