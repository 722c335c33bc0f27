/*
 * Runs a TOTP flow for each username. startSetup writes a fresh secret into a pending record, and
 * confirmSetup turns that record on once a code from the secret checks out. verify then accepts
 * codes only for enabled records, and status reports which state a user is in. Every method finds
 * the record by username through findRecord and writes back by the record's id, which idOf reads.
 * Mistakes by the caller come back from clientError with an HTTP-like statusCode beside the usual
 * error fields.
 */
package com.dorrerio.accesscontrol.service.impl;

import com.dorrerio.accesscontrol.repository.MfaRepository;
import com.dorrerio.accesscontrol.service.MfaService;
import com.dorrerio.accesscontrol.util.ResponseUtil;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * TOTP multi-factor sign-in (RFC 6238: 30-second steps, 6 digits, Base32 secrets) over the
 * mfa_user_config collection, one record a user: username, secret and enabled. A record that is
 * not enabled yet is a pending setup. Client mistakes answer an error with a numeric statusCode.
 */
public class MfaServiceImpl implements MfaService {

	private final MfaRepository mfaRepository = new MfaRepository();

	private final GoogleAuthenticator authenticator = new GoogleAuthenticator();

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject startSetup(String username, String accountLabel, String issuer) {
		if (username == null || username.isEmpty()) {
			return clientError(400, "A username is required.");
		}
		JSONObject record = findRecord(username);
		if (record != null && Boolean.TRUE.equals(record.get("enabled"))) {
			return clientError(409, "MFA is already enabled for this user.");
		}
		// A new secret is made on every call, so repeating startSetup while a setup is pending
		// replaces the earlier secret, and codes from the first setup no longer confirm.
		String secret = authenticator.createCredentials().getKey();
		JSONObject pendingRecord = new JSONObject();
		pendingRecord.put("username", username);
		pendingRecord.put("secret", secret);
		pendingRecord.put("enabled", false);
		// With no record a new one is saved; a pending record is written over by its id instead of
		// a second record being added.
		if (record == null) {
			mfaRepository.saveMfaRecord(pendingRecord.toJSONString());
		} else {
			mfaRepository.updateMfaRecord(idOf(record), pendingRecord.toJSONString());
		}

		JSONObject setup = new JSONObject();
		setup.put("secret", secret);
		setup.put("otpauthUri",
				String.format("otpauth://totp/%s:%s?secret=%s&issuer=%s", issuer, accountLabel, secret, issuer));
		return ResponseUtil.createSuccessResponse(setup, "MFA setup started. Confirm it with a code.");
	}

	@Override
	public JSONObject confirmSetup(String username, String code) {
		if (username == null || username.isEmpty()) {
			return clientError(400, "A username is required.");
		}
		JSONObject record = findRecord(username);
		if (record == null) {
			return clientError(404, "No MFA setup found for this user.");
		}
		if (Boolean.TRUE.equals(record.get("enabled"))) {
			return clientError(409, "MFA is already enabled for this user.");
		}
		if (!isCodeValid((String) record.get("secret"), code)) {
			return clientError(401, "The code is not valid.");
		}
		// Only the enabled flag is written, so the secret saved by startSetup stays the one that
		// verify checks.
		mfaRepository.updateMfaRecord(idOf(record), "{\"enabled\": true}");
		return ResponseUtil.createSuccessResponse(null, "MFA enabled successfully");
	}

	@Override
	public JSONObject verify(String username, String code) {
		if (username == null || username.isEmpty()) {
			return clientError(400, "A username is required.");
		}
		JSONObject record = findRecord(username);
		// A pending record answers the same 404 as no record, so no code is accepted before the
		// setup is confirmed.
		if (record == null || !Boolean.TRUE.equals(record.get("enabled"))) {
			return clientError(404, "MFA is not enabled for this user.");
		}
		if (!isCodeValid((String) record.get("secret"), code)) {
			return clientError(401, "The code is not valid.");
		}
		return ResponseUtil.createSuccessResponse(null, "Code verified successfully");
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject status(String username) {
		if (username == null || username.isEmpty()) {
			return clientError(400, "A username is required.");
		}
		JSONObject record = findRecord(username);
		boolean enabled = record != null && Boolean.TRUE.equals(record.get("enabled"));
		JSONObject status = new JSONObject();
		status.put("enabled", enabled);
		// No record gives enabled false and pending false; a pending record gives false and true;
		// an enabled record gives true and false.
		status.put("pending", record != null && !enabled);
		return ResponseUtil.createSuccessResponse(status, "MFA status fetched successfully");
	}

	@SuppressWarnings("unchecked")
	private JSONObject findRecord(String username) {
		JSONObject filter = new JSONObject();
		filter.put("username", username);
		JSONArray records = mfaRepository.findMfaRecordsByFilter(filter);
		// With no match this answers null, which every caller treats as no setup; with several
		// matches, the first is used.
		return records.isEmpty() ? null : (JSONObject) records.get(0);
	}

	@SuppressWarnings("unchecked")
	private static String idOf(JSONObject record) {
		// The repository gives _id in extended JSON form: a map that holds the hex id under $oid.
		return (String) ((Map<String, Object>) record.get("_id")).get("$oid");
	}

	private boolean isCodeValid(String secret, String code) {
		try {
			// Surrounding spaces are trimmed first. A null code, or text such as 12a456, throws
			// and lands in the catch. A code such as 012345 parses to the int 12345, the form
			// authorize takes.
			return authenticator.authorize(secret, Integer.parseInt(code.trim()));
		} catch (Exception e) {
			// A missing or non-numeric code is simply a wrong one.
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static JSONObject clientError(int statusCode, String message) {
		JSONObject error = ResponseUtil.createErrorResponse(message, message);
		error.put("statusCode", statusCode);
		return error;
	}
}
