/*
 * Mutable holder for one SLO setting of a rule: an id, a type defaulting to burn_rate, major and
 * critical thresholds, short and long windows, and a time window. Until their setters run, the
 * thresholds and the time window read -1, the two windows read 0.0 and id reads null.
 */
package com.dorrerio.web.dto.alert.rule;

public class RuleSLO {
	
	/**
	 * id and type are public as well as having accessors, so they can be changed directly without
	 * going through the setters.
	 */
	public String id  = null;
	public String type = "burn_rate";
	private int major_threshold = -1;
	private int critical_threshold = -1;
	private double short_window = 0.0;
	private double long_window = 0.0;
	private int time_window = -1;
	public int getMajor_threshold() {
		return major_threshold;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public double getShort_window() {
		return short_window;
	}
	public void setShort_window(double short_window) {
		this.short_window = short_window;
	}
	public int getTime_window() {
		return time_window;
	}
	public void setTime_window(int time_window) {
		this.time_window = time_window;
	}
	public void setMajor_threshold(int major_threshold) {
		this.major_threshold = major_threshold;
	}
	public int getCritical_threshold() {
		return critical_threshold;
	}
	public void setCritical_threshold(int critical_threshold) {
		this.critical_threshold = critical_threshold;
	}
	public double getLong_window() {
		return long_window;
	}
	public void setLong_window(double long_window) {
		this.long_window = long_window;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Override
	public String toString() {
		// Builds a single line in which each field's label is followed by its value, ending with a
		// closing bracket. Doubles print in Java's default form, for example 0.0 for a window that
		// was never set.
		StringBuilder builder = new StringBuilder();
		builder.append("RuleSLO [id=");
		builder.append(id);
		builder.append("RuleSLO type=");
		builder.append(type);
		builder.append("RuleSLO major_threshold=");
		builder.append(major_threshold);
		builder.append("RuleSLO critical_threshold=");
		builder.append(critical_threshold);
		builder.append("RuleSLO short_window=");
		builder.append(short_window);
		builder.append("RuleSLO long_window=");
		builder.append(long_window);
		builder.append("RuleSLO time_window=");
		builder.append(time_window);
		builder.append("]");
		return builder.toString();
	}
}
