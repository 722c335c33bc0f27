package com.dorrerio.accesscontrol.model;

import java.util.List;

/**
 * A stored group. rIds are held as ObjectIds in the database and read back as hex strings.
 */
public class Group {
	private String id;
	private String name;
	private String desc;
	private String type;
	private Long con; // created on
	private Long mon; // modified on
	private String cby; // created by
	private int accId; // 0 = no account
	private List<String> environments;
	private List<String> rIds; // ids of the group's roles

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

	public int getAccId() {
		return accId;
	}

	public void setAccId(int accId) {
		this.accId = accId;
	}

	public List<String> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<String> environments) {
		this.environments = environments;
	}

	public List<String> getrIds() {
		return rIds;
	}

	public void setrIds(List<String> rIds) {
		this.rIds = rIds;
	}
}
