/*
 * Drives the MFA routes over HTTP, computing TOTP codes from the secret that setup returns, with
 * the GoogleAuthenticator library. A setup is pending after start, becomes enabled only when
 * confirmed with a current code, and only then can codes be verified. There is no per-test reset,
 * so each test clears the database itself.
 */
package com.dorrerio.accesscontrol;

import static com.dorrerio.accesscontrol.TestService.get;
import static com.dorrerio.accesscontrol.TestService.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MfaRoutesTest {

	/**
	 * The issuer and account label from this body make up the otpauth URI that setup returns.
	 */
	private static final String START = "{\"username\":\"alice\",\"accountLabel\":\"alice@example.com\",\"issuer\":\"Security\"}";

	@BeforeAll
	static void startService() throws Exception {
		TestService.start();
	}

	/**
	 * getTotpPassword returns an int, so it is zero-padded to six digits; for example 42 becomes
	 * "000042".
	 */
	private static String code(String secret) {
		return String.format("%06d", new GoogleAuthenticator().getTotpPassword(secret));
	}

	/** A code that is valid for no step near now. */
	private static String wrongCode(String secret) {
		// Adding 500000 modulo a million always changes the code; for example 123456 gives 623456
		// and 700000 gives 200000.
		return String.format("%06d", (Integer.parseInt(code(secret)) + 500000) % 1000000);
	}

	/**
	 * Built by concatenation, so the username and code must contain no quotes.
	 */
	private static String codeBody(String username, String code) {
		return "{\"username\":\"" + username + "\",\"code\":\"" + code + "\"}";
	}

	@Test
	void setupIsPendingUntilConfirmedWithACurrentCodeAndThenCodesVerify() throws Exception {
		TestService.clearDatabase();
		TestService.Reply started = post("mfa/setup/start", START);
		assertEquals(200, started.status);
		String secret = (String) started.data().get("secret");
		assertEquals("otpauth://totp/Security:alice@example.com?secret=" + secret + "&issuer=Security",
				started.data().get("otpauthUri"));
		// Status right after start: pending but not yet enabled.
		assertEquals(Map.of("enabled", false, "pending", true), get("mfa/status?username=alice").data());

		assertEquals(401, post("mfa/setup/confirm", codeBody("alice", wrongCode(secret))).status);
		// A non-numeric code is refused as 401, the same as a wrong one, not as 400.
		assertEquals(401, post("mfa/setup/confirm", codeBody("alice", "not-a-code")).status);
		assertEquals(200, post("mfa/setup/confirm", codeBody("alice", code(secret))).status);
		assertEquals(Map.of("enabled", true, "pending", false), get("mfa/status?username=alice").data());

		assertEquals(200, post("mfa/verify", codeBody("alice", code(secret))).status);
		assertEquals(401, post("mfa/verify", codeBody("alice", wrongCode(secret))).status);

		// Once enabled, both starting and confirming again give 409.
		assertEquals(409, post("mfa/setup/start", START).status);
		assertEquals(409, post("mfa/setup/confirm", codeBody("alice", code(secret))).status);
	}

	@Test
	void usersWithoutSetupOrWithoutNameAreRefused() throws Exception {
		TestService.clearDatabase();
		// A user with no setup gets 404 from verify and confirm, and plain false flags from
		// status.
		assertEquals(404, post("mfa/verify", codeBody("bob", "123456")).status);
		assertEquals(404, post("mfa/setup/confirm", codeBody("bob", "123456")).status);
		assertEquals(Map.of("enabled", false, "pending", false), get("mfa/status?username=bob").data());
		// A request without a username gives 400, whether it comes as a JSON body or as a status
		// query.
		assertEquals(400, post("mfa/verify", "{\"code\":\"123456\"}").status);
		assertEquals(400, post("mfa/setup/start", "{\"accountLabel\":\"x\",\"issuer\":\"Security\"}").status);
		assertEquals(400, get("mfa/status").status);

		// A pending setup is not yet enabled for verification, and starting again replaces it.
		String first = (String) post("mfa/setup/start", START).data().get("secret");
		assertEquals(404, post("mfa/verify", codeBody("alice", code(first))).status);
		String second = (String) post("mfa/setup/start", START).data().get("secret");
		assertEquals(200, post("mfa/setup/confirm", codeBody("alice", code(second))).status);
	}
}
