/*
 * Mutable bean holding the settings of one alert rule: enable and status-check flags, level and
 * condition codes, a schedule, and lists of metrics, severities, tags, actions and notifications,
 * plus message texts and SLO entries. Callers fill it through setters and read it back through
 * getters, and nothing here checks or links the values. Scalars and strings start with fixed
 * defaults and ruleTags starts as an empty list. The other lists and actionsEvents stay null until
 * set, so readers must allow for null.
 */
package com.dorrerio.web.dto.alert.rule;

import com.dorrerio.web.dto.alert.NotificationConfig;
import com.dorrerio.web.dto.alert.action.ActionEvent;

import java.util.ArrayList;
import java.util.List;

public class RuleAttributes {

	private boolean enable = false;
	private boolean chkStatus = false;
	/**
	 * Defaults to 1800000 unless setChkStatusTime replaces it; the l suffix makes the literal a
	 * long.
	 */
	private long chkStatusTime = 1800000l;
	/**
	 * level and conditionType are bytes, so they can only hold values from -128 to 127; both
	 * default to 0.
	 */
	private byte level = 0;
	private byte conditionType = 0;
	/**
	 * groups starts as an empty string rather than null, so reading it needs no null check unless
	 * a setter later stores null.
	 */
	private String groups = "";
	private boolean skipSamples = false;
	/**
	 * applyRuleAfter has no initializer, so it is 0 unless set.
	 */
	private int applyRuleAfter;
	private boolean genAlertForNaN = false;
	private boolean schedule = false;
	/**
	 * These four lists are declared as ArrayList and their setters require an ArrayList, while
	 * their getters return them typed as List.
	 */
	private ArrayList<ScheduleConfig> scheduleConfig;
	private ArrayList<CommonEventInfo> tags;
	private ArrayList<MetricInfoAlert> metric;
	private ArrayList<Severity> severity;
	private ActionEvent actionsEvents;
	private List<CommonEventInfo> actions;
	/**
	 * Unlike the other lists, these two start explicitly null and their getters return ArrayList.
	 */
	private ArrayList<String> mailIds = null;
	private ArrayList<String> extensions = null;
	private List<NotificationConfig> notification;
	private String message = "";
	private String description = "";
	private String recommendation = "";
	/**
	 * ruleTags is the only collection created up front, so getRuleTags returns an empty list
	 * rather than null until it is replaced; setRuleTags can still store null.
	 */
	private List<String> ruleTags = new ArrayList<>();
	private List<RuleSLO> slo;
	
	
	// whether missing data values are included for the rule
	private boolean includeMissingVal = false;
	
	
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	public boolean isChkStatus() {
		return chkStatus;
	}
	public void setChkStatus(boolean chkStatus) {
		this.chkStatus = chkStatus;
	}
	public long getChkStatusTime() {
		return chkStatusTime;
	}
	public void setChkStatusTime(long chkStatusTime) {
		this.chkStatusTime = chkStatusTime;
	}
	public byte getLevel() {
		return level;
	}
	public void setLevel(byte level) {
		this.level = level;
	}
	public byte getConditionType() {
		return conditionType;
	}
	public void setConditionType(byte conditionType) {
		this.conditionType = conditionType;
	}
	
	public boolean isSkipSamples() {
		return skipSamples;
	}
	public void setSkipSamples(boolean skipSamples) {
		this.skipSamples = skipSamples;
	}
	public int getApplyRuleAfter() {
		return applyRuleAfter;
	}
	public void setApplyRuleAfter(int applyRuleAfter) {
		this.applyRuleAfter = applyRuleAfter;
	}
	public boolean isGenAlertForNaN() {
		return genAlertForNaN;
	}
	public void setGenAlertForNaN(boolean genAlertForNaN) {
		this.genAlertForNaN = genAlertForNaN;
	}
	public boolean isSchedule() {
		return schedule;
	}
	public void setSchedule(boolean schedule) {
		this.schedule = schedule;
	}
	/**
	 * Returns the stored list itself, not a copy, so edits made by the caller change this rule's
	 * schedule.
	 */
	public List<ScheduleConfig> getScheduleConfig() {
		return scheduleConfig;
	}
	/**
	 * Stores the given list by reference; passing null makes getScheduleConfig return null.
	 */
	public void setScheduleConfig(ArrayList<ScheduleConfig> scheduleConfig) {
		this.scheduleConfig = scheduleConfig;
	}
	public List<CommonEventInfo> getTags() {
		return tags;
	}
	public void setTags(ArrayList<CommonEventInfo> tags) {
		this.tags = tags;
	}
	public List<MetricInfoAlert> getMetric() {
		return metric;
	}
	public void setMetric(ArrayList<MetricInfoAlert> metric) {
		this.metric = metric;
	}
	public List<Severity> getSeverity() {
		return severity;
	}
	public void setSeverity(ArrayList<Severity> severity) {
		this.severity = severity;
	}
	public ActionEvent getActionsEvents() {
		return actionsEvents;
	}
	public void setActionsEvents(ActionEvent actionsEvents) {
		this.actionsEvents = actionsEvents;
	}
	public List<CommonEventInfo> getActions() {
		return actions;
	}
	public void setActions(List<CommonEventInfo> actions) {
		this.actions = actions;
	}
	public ArrayList<String> getMailIds() {
		return mailIds;
	}
	public void setMailIds(ArrayList<String> mailIds) {
		this.mailIds = mailIds;
	}
	public ArrayList<String> getExtensions() {
		return extensions;
	}
	public void setExtensions(ArrayList<String> extensions) {
		this.extensions = extensions;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getRecommendation() {
		return recommendation;
	}
	public void setRecommendation(String recommendation) {
		this.recommendation = recommendation;
	}
	public String getGroups() {
		return groups;
	}
	public void setGroups(String groups) {
		this.groups = groups;
	}
	public List<NotificationConfig> getNotification() {
		return notification;
	}
	/**
	 * Notification entries are kept by reference as given, and a null list is stored as null.
	 */
	public void setNotification(List<NotificationConfig> notification) {
		this.notification = notification;
	}
	
	public List<String> getRuleTags() {
		return ruleTags;
	}
	public void setRuleTags(List<String> ruleTags) {
		this.ruleTags = ruleTags;
	}
	
	public boolean isIncludeMissingVal() {
		return includeMissingVal;
	}
	public void setIncludeMissingVal(boolean includeMissingVal) {
		this.includeMissingVal = includeMissingVal;
	}
	public List<RuleSLO> getSlo() {
		return slo;
	}
	public void setSlo(List<RuleSLO> slo) {
		this.slo = slo;
	}
	@Override
	public String toString() {
		// Writes every field in a fixed order as name=value pairs inside "RuleAttributes [...]".
		// Lists and nested objects print through their own toString, and null fields print as
		// null. For example, a new instance begins "RuleAttributes [enable=false, chkStatus=false,
		// chkStatusTime=1800000, level=0, ...".
		StringBuilder builder = new StringBuilder();
		builder.append("RuleAttributes [enable=");
		builder.append(enable);
		builder.append(", chkStatus=");
		builder.append(chkStatus);
		builder.append(", chkStatusTime=");
		builder.append(chkStatusTime);
		builder.append(", level=");
		builder.append(level);
		builder.append(", conditionType=");
		builder.append(conditionType);
		builder.append(", groups=");
		builder.append(groups);
		builder.append(", skipSamples=");
		builder.append(skipSamples);
		builder.append(", applyRuleAfter=");
		builder.append(applyRuleAfter);
		builder.append(", genAlertForNaN=");
		builder.append(genAlertForNaN);
		builder.append(", schedule=");
		builder.append(schedule);
		builder.append(", scheduleConfig=");
		builder.append(scheduleConfig);
		builder.append(", tags=");
		builder.append(tags);
		builder.append(", metric=");
		builder.append(metric);
		builder.append(", severity=");
		builder.append(severity);
		builder.append(", actionsEvents=");
		builder.append(actionsEvents);
		builder.append(", actions=");
		builder.append(actions);
		builder.append(", mailIds=");
		builder.append(mailIds);
		builder.append(", extensions=");
		builder.append(extensions);
		builder.append(", message=");
		builder.append(message);
		builder.append(", description=");
		builder.append(description);
		builder.append(", recommendation=");
		builder.append(recommendation);
		builder.append(", notification=");
		builder.append(notification);
		builder.append(", ruleTags=");
		builder.append(ruleTags);
		builder.append(", includeMissingVal=");
		builder.append(includeMissingVal);
		builder.append(", slo=");
		builder.append(slo);
		builder.append("]");
		return builder.toString();
	}

	
	

	
	
}
