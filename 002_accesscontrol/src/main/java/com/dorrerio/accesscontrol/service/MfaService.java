/*
 * Declares per-username multi-factor setup, confirmation, code verification and status calls, each
 * returning a JSONObject.
 */
package com.dorrerio.accesscontrol.service;

import org.json.simple.JSONObject;

public interface MfaService {
	JSONObject startSetup(String username, String accountLabel, String issuer);

	JSONObject confirmSetup(String username, String code);

	JSONObject verify(String username, String code);

	JSONObject status(String username);
}
