/*
 * Runs the user routes end to end over HTTP through TestService, which is started once for the
 * whole class. Before each test the database is emptied and one role "Deployer" and one group
 * "deployers" holding that role are created. Alice is created in that group with a password that
 * is RSA-encrypted under the service's public key, as a client would send it. The tests check the
 * route replies and, through UserServiceImpl directly, what is stored: listing, profile, password
 * change, modify and delete.
 */
package com.dorrerio.accesscontrol;

import static com.dorrerio.accesscontrol.TestService.get;
import static com.dorrerio.accesscontrol.TestService.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.accesscontrol.service.UserService;
import com.dorrerio.accesscontrol.service.impl.UserServiceImpl;
import com.dorrerio.accesscontrol.util.TokenKeyManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserRoutesTest {

	/**
	 * Holds the id of the "deployers" group created fresh before each test; createAlice puts her
	 * in it and the list test compares against it.
	 */
	private String groupId;

	@BeforeAll
	static void startService() throws Exception {
		TestService.start();
	}

	@BeforeEach
	void createGroupWithRole() throws Exception {
		// Emptying first keeps each test independent of the others, so counts such as
		// users().size() == 1 hold in any test order.
		TestService.clearDatabase();
		String roleId = post("role/create", "{\"name\":\"Deployer\",\"type\":\"Custom\",\"perm\":\"ReadWrite\"}").id();
		// The group links the role by its id, so the roles in alice's profile come to her only
		// through this group.
		groupId = post("group/create", "{\"name\":\"deployers\",\"desc\":\"Deploy\",\"type\":\"Native\",\"rIds\":[\"" + roleId + "\"]}").id();
	}

	private static RSAPublicKey publicKey() throws Exception {
		// TokenKeyManager hands the public key as Base64 of its X.509 encoding, which
		// X509EncodedKeySpec parses.
		byte[] publicKey = Base64.getDecoder().decode(TokenKeyManager.getEncryptionKey(TokenKeyManager.PUBLIC_KEY));
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
	}

	/** Encrypts as a client does, with the public key that TokenKeyManager keeps. */
	static String encrypt(String password) throws Exception {
		// PKCS#1 v1.5 padding is randomised, so encrypting the same password twice gives different
		// strings. With a 2048-bit key it takes at most 245 bytes of plaintext, ample for these
		// passwords.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey());
		return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	private String createAlice() throws Exception {
		// accId is sent as a JSON number; json-simple reads it back as a Long, hence 7L in the
		// profile test.
		return post("user/create", "{\"name\":\"alice\",\"email\":\"alice@example.com\",\"pwh\":\"" + encrypt("Secret1")
				+ "\",\"utype\":\"Native\",\"gIds\":[\"" + groupId + "\"],\"accId\":7}").id();
	}

	private static JSONArray users() throws Exception {
		return get("user/getAll").list();
	}

	@Test
	void createdUserIsListedWithHerGroupsAndHerPasswordIsStoredHashed() throws Exception {
		String aliceId = createAlice();
		// This System-type user has no password, and the size check below expects only alice in
		// the list.
		post("user/create", "{\"name\":\"nsrepo.dorrerio\",\"utype\":\"System\"}");

		JSONArray users = users();
		assertEquals(1, users.size());
		JSONObject alice = (JSONObject) users.get(0);
		assertEquals(aliceId, alice.get("id"));
		assertEquals("alice@example.com", alice.get("email"));
		JSONObject group = (JSONObject) ((JSONArray) alice.get("groups")).get(0);
		assertEquals(groupId, group.get("id"));
		assertEquals("deployers", group.get("name"));
		assertEquals("Native", group.get("type"));
		assertEquals("Deploy", group.get("desc"));

		String storedHash = (String) get("user/profile?username=alice").data().get("pwh");
		// The stored value must be three $-separated parts: the algorithm name, 32 hex digits and
		// 64 hex digits. The message argument prints the actual value if it fails.
		assertTrue(storedHash.matches("\\$PBKDF2WithHmacSHA256\\$[0-9a-f]{32}\\$[0-9a-f]{64}"), storedHash);
		// The key pair was generated on first use, at a size that protects it.
		assertEquals(2048, publicKey().getModulus().bitLength());

		TestService.Reply again = post("user/create", "{\"name\":\"alice\",\"pwh\":\"" + encrypt("Other1") + "\"}");
		// The same name is refused with 409 even though the password and other fields differ.
		assertEquals(409, again.status);
		// A password that does not decrypt fails the creation; no blank user is stored.
		assertEquals(500, post("user/create", "{\"name\":\"bob\",\"pwh\":\"not-encrypted\"}").status);
		// Still one listed user after the duplicate and the failed creation.
		assertEquals(1, users().size());
	}

	@Test
	void profileAnswersHerFieldsAndTheRolesOfHerGroups() throws Exception {
		String aliceId = createAlice();
		JSONObject profile = get("user/profile?username=alice").data();
		assertEquals(aliceId, profile.get("id"));
		assertEquals("alice", profile.get("name"));
		assertEquals("alice@example.com", profile.get("email"));
		// json-simple parses integer numbers as Long, so comparing with the int 7 would fail.
		assertEquals(7L, profile.get("accId"));
		JSONObject role = (JSONObject) ((JSONArray) profile.get("roles")).get(0);
		assertEquals("Deployer", role.get("name"));
	}

	@Test
	void changePasswordNeedsTheCurrentPassword() throws Exception {
		String aliceId = createAlice();
		// The service is called directly to test the stored hash against plaintext passwords,
		// reading the same database as the routes.
		UserService userService = new UserServiceImpl();

		TestService.Reply refused = post("user/change-password", "{\"username\":\"alice\",\"oldPwh\":\"" + encrypt("Wrong1")
				+ "\",\"pwh\":\"" + encrypt("Secret2") + "\"}");
		assertEquals("The current password you entered is incorrect. Please try again.", refused.get("message"));
		// After the refusal, the old password still matches.
		assertTrue(userService.isNativeUserPasswordMatching(userService.getUserRolesByUserName("alice"), "Secret1"));
		// The current password is checked too when the request names her by id alone.
		refused = post("user/change-password", "{\"userId\":\"" + aliceId + "\",\"oldPwh\":\"" + encrypt("Wrong1")
				+ "\",\"pwh\":\"" + encrypt("Secret2") + "\"}");
		assertEquals("The current password you entered is incorrect. Please try again.", refused.get("message"));
		// An unknown username is reported by message rather than by the incorrect-password text.
		assertEquals("User not found", post("user/change-password", "{\"username\":\"nobody\",\"oldPwh\":\""
				+ encrypt("Secret1") + "\",\"pwh\":\"" + encrypt("Secret2") + "\"}").get("message"));

		TestService.Reply changed = post("user/change-password", "{\"username\":\"alice\",\"oldPwh\":\"" + encrypt("Secret1")
				+ "\",\"pwh\":\"" + encrypt("Secret2") + "\"}");
		assertEquals("success", changed.get("status"));
		// Both checks together show the hash was replaced, not merely added.
		assertTrue(userService.isNativeUserPasswordMatching(userService.getUserRolesByUserName("alice"), "Secret2"));
		assertFalse(userService.isNativeUserPasswordMatching(userService.getUserRolesByUserName("alice"), "Secret1"));
	}

	@Test
	void modifiedEmailAndGroupsShowInTheListAndDeleteRemovesHer() throws Exception {
		String aliceId = createAlice();
		// The "ops" group is created with only a name and no roles.
		String opsId = post("group/create", "{\"name\":\"ops\"}").id();

		// gIds here names only "ops", and the list check below reads her first group.
		assertEquals("success", post("user/modify/" + aliceId,
				"{\"name\":\"alice\",\"email\":\"alice@ops.example\",\"gIds\":[\"" + opsId + "\"]}").get("status"));
		JSONObject alice = (JSONObject) users().get(0);
		assertEquals("alice@ops.example", alice.get("email"));
		assertEquals("ops", ((JSONObject) ((JSONArray) alice.get("groups")).get(0)).get("name"));
		// The stored hash is kept when no new password is given.
		UserService userService = new UserServiceImpl();
		assertTrue(userService.isNativeUserPasswordMatching(userService.getUserRolesByUserName("alice"), "Secret1"));

		// Delete takes no body, so null is sent.
		assertEquals("success", post("user/delete/" + aliceId, null).get("status"));
		assertEquals(0, users().size());
		// Deleting the same id again answers 404, which shows the first delete removed her.
		assertEquals(404, post("user/delete/" + aliceId, null).status);
	}
}
