/*
 * Mutable bean holding three strings, fId, sfId and perm, with a getter and setter for each and no
 * checks, so any of them may be null.
 */
package com.dorrerio.accesscontrol.dto;

public class FeatureDTO {
	private String fId;
    private String sfId;
    private String perm;
    
    
	public String getfId() {
		return fId;
	}
	public void setfId(String fId) {
		this.fId = fId;
	}
	public String getSfId() {
		return sfId;
	}
	public void setSfId(String sfId) {
		this.sfId = sfId;
	}
	public String getPerm() {
		return perm;
	}
	public void setPerm(String perm) {
		this.perm = perm;
	}
	@Override
	public String toString() {
		return "FeatureDTO [fId=" + fId + ", sfId=" + sfId + ", perm=" + perm + "]";
	}
    
    

}
