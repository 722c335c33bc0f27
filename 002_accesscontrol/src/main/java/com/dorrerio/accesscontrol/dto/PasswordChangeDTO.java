/*
 * Plain bean carrying four strings, userId, username, pwh and oldPwh; with only the default
 * constructor, each field stays null until its setter is called.
 */
package com.dorrerio.accesscontrol.dto;

public class PasswordChangeDTO {
	private String userId;
	private String username;
	private String pwh;
	private String oldPwh;
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPwh() {
		return pwh;
	}
	public void setPwh(String pwh) {
		this.pwh = pwh;
	}
	public String getOldPwh() {
		return oldPwh;
	}
	public void setOldPwh(String oldPwh) {
		this.oldPwh = oldPwh;
	}
	
	/**
	 * Prints all four fields, showing unset ones as the text null.
	 */
	@Override
	public String toString() {
		return "PasswordChangeDTO [userId=" + userId + ", username=" + username + ", pwh=" + pwh + ", oldPwh=" + oldPwh
				+ "]";
	}
	
}
