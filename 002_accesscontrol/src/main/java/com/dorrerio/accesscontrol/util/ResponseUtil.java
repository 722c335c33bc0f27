/*
 * Builds the two reply maps that the services return, one for success and one for error, each a
 * fresh JSONObject with three keys.
 */
package com.dorrerio.accesscontrol.util;

import org.json.simple.JSONObject;

/**
 * The two shapes every service answers in: {"status":"success","message":...,"data":...} and
 * {"status":"error","message":...,"error":...}.
 */
public class ResponseUtil {

	@SuppressWarnings("unchecked")
	public static JSONObject createSuccessResponse(Object data, String message) {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("message", message);
		// Data may be null, as the MFA replies pass it; the key is still set.
		response.put("data", data);
		return response;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject createErrorResponse(String message, String error) {
		JSONObject response = new JSONObject();
		response.put("status", "error");
		response.put("message", message);
		response.put("error", error);
		return response;
	}
}
