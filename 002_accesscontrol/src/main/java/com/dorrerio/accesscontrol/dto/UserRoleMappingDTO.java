package com.dorrerio.accesscontrol.dto;

import com.dorrerio.accesscontrol.model.Role;
import java.util.List;

/**
 * A user with the roles it holds through its groups, as the user-role aggregation projects it.
 */
public class UserRoleMappingDTO {
	private String id;
	private String name;
	private String email;
	private String pwh; // $alg$saltHex$hashHex
	private String dn; // display name
	private Long mob; // mobile number
	private String utype; // user type
	private int accId;
	private Long con; // created on
	private Long mon; // modified on
	private String cby; // created by
	private List<Role> roles; // the roles of all the user's groups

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

	public int getAccId() {
		return accId;
	}

	public void setAccId(int accId) {
		this.accId = accId;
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

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}
}
