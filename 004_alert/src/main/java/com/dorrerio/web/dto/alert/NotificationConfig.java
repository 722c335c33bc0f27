/*
 * Mutable holder for one notification setting: a type string, an extension name and a map of
 * String keys to NotificationCustomMessage values. RuleAttributes keeps a list of these. No field
 * has a default, so each one reads null until its setter runs.
 */
package com.dorrerio.web.dto.alert;

import java.util.Map;

public class NotificationConfig {
	
	private String notificationType;
	private String extensionName;
	/**
	 * The map is stored and returned by reference, so later changes a caller makes to it show
	 * through this object.
	 */
	private Map<String, NotificationCustomMessage> customMessage;
	
	
	public String getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}
	public Map<String, NotificationCustomMessage> getCustomMessage() {
		return customMessage;
	}
	public void setCustomMessage(Map<String, NotificationCustomMessage> customMessage) {
		this.customMessage = customMessage;
	}
	
	public String getExtensionName() {
		return extensionName;
	}
	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NotificationConfig [notificationType=");
		builder.append(notificationType);
		builder.append(", customMessage=");
		builder.append(customMessage);
		builder.append(", extensionName=");
		builder.append(extensionName);
		builder.append("]");
		return builder.toString();
	}
	
	
}
