package com.dorrerio.accesscontrol.model;

import java.util.List;

/**
 * A stored user. gIds are held as ObjectIds in the database and read back as hex strings.
 */
public class User {
	private String id;
	private String name;
	private String email;
	private String pwh; // $alg$saltHex$hashHex
	private String dn; // display name
	private Long mob; // mobile number
	private String utype; // user type
	private Long con; // created on
	private Long mon; // modified on
	private String cby; // created by
	private int accId; // 0 = no account
	private List<String> gIds; // ids of the user's groups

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

	public int getAccId() {
		return accId;
	}

	public void setAccId(int accId) {
		this.accId = accId;
	}

	public List<String> getgIds() {
		return gIds;
	}

	public void setgIds(List<String> gIds) {
		this.gIds = gIds;
	}
}
