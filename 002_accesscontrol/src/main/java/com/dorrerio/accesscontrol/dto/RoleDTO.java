/*
 * Carries a role's fields between a client and the service, and Role adds the id to them, so every
 * role read back has this shape plus an id. As in GroupDTO, the timestamps are boxed Long, so null
 * means not given, while accId is a primitive int with 0 for not given.
 */
package com.dorrerio.accesscontrol.dto;

import java.util.List;

/**
 * A role as a client sends it. Null fields are not given.
 */
public class RoleDTO {
	private String name;
	private String desc;
	private String type; // System or Custom
	private String perm;
	private Long con; // created on
	private Long mon; // modified on
	private String cby; // created by
	private String icon;
	private int accId; // 0 = not given
	/**
	 * Projects and features are lists of entries, while tiers is a single TierDTO rather than a
	 * list; the group tests send perm as a plain string such as Read.
	 */
	private List<ProjectDTO> projects;
	private List<FeatureDTO> features;
	private TierDTO tiers;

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

	public String getPerm() {
		return perm;
	}

	public void setPerm(String perm) {
		this.perm = perm;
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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getAccId() {
		return accId;
	}

	public void setAccId(int accId) {
		this.accId = accId;
	}

	public List<ProjectDTO> getProjects() {
		return projects;
	}

	public void setProjects(List<ProjectDTO> projects) {
		this.projects = projects;
	}

	public List<FeatureDTO> getFeatures() {
		return features;
	}

	public void setFeatures(List<FeatureDTO> features) {
		this.features = features;
	}

	public TierDTO getTiers() {
		return tiers;
	}

	public void setTiers(TierDTO tiers) {
		this.tiers = tiers;
	}
}
