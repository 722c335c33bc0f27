/*
 * Drives the group routes of a running TestService over HTTP and checks both the reply status and
 * what group/getAll lists afterwards. The service is started once for the class, and the database
 * is emptied before each test, so group names created in one test never conflict with another
 * test's. The tests cover creation with per-account name checks, modifying the description and
 * role ids, renames, and deletion that is refused while users hold the group.
 */
package com.dorrerio.accesscontrol;

import static com.dorrerio.accesscontrol.TestService.get;
import static com.dorrerio.accesscontrol.TestService.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GroupRoutesTest {

	@BeforeAll
	static void startService() throws Exception {
		TestService.start();
	}

	@BeforeEach
	void clear() {
		TestService.clearDatabase();
	}

	@Test
	void createdGroupIsListedAndItsNameIsTakenInTheAccount() throws Exception {
		String body = "{\"name\":\"ops\",\"desc\":\"Ops team\",\"type\":\"Native\",\"environments\":[\"dev\"]}";
		TestService.Reply created = post("group/create", body);
		assertEquals(200, created.status);
		assertEquals("success", created.get("status"));

		JSONObject group = TestService.onlyListed("group/getAll");
		assertEquals(created.id(), group.get("id"));
		assertEquals("ops", group.get("name"));
		assertEquals("Ops team", group.get("desc"));
		assertEquals("Native", group.get("type"));
		assertEquals(List.of("dev"), group.get("environments"));
		// A group created without rIds lists an empty roles array.
		assertEquals(List.of(), group.get("roles"));

		TestService.Reply again = post("group/create", body);
		// A second create with the same body and no accountId is refused with 409.
		assertEquals(409, again.status);
		assertEquals("A group with the provided name already exists. Please use a different name.",
				again.get("message"));
		// The name is free in another account.
		assertEquals(200, post("group/create?accountId=3", body).status);
	}

	@Test
	void modifiedDescAndRolesShowInTheList() throws Exception {
		String roleId = post("role/create", "{\"name\":\"Viewer\",\"desc\":\"Views\",\"type\":\"Custom\",\"perm\":\"Read\"}").id();
		String groupId = post("group/create", "{\"name\":\"ops\",\"desc\":\"Ops team\",\"environments\":[\"dev\"]}").id();

		TestService.Reply modified = post("group/modify/" + groupId,
				"{\"name\":\"ops\",\"desc\":\"Operations\",\"rIds\":[\"" + roleId + "\"]}");
		assertEquals("success", modified.get("status"));

		JSONObject group = TestService.onlyListed("group/getAll");
		assertEquals("Operations", group.get("desc"));
		// The listed role carries the fields of the stored role, looked up from the id placed in
		// rIds.
		JSONObject role = (JSONObject) ((JSONArray) group.get("roles")).get(0);
		assertEquals(roleId, role.get("id"));
		assertEquals("Viewer", role.get("name"));
		assertEquals("Views", role.get("desc"));
		assertEquals("Custom", role.get("type"));
		assertEquals("Read", role.get("perm"));
	}

	@Test
	void renamingOntoAnotherGroupsNameConflicts() throws Exception {
		post("group/create", "{\"name\":\"ops\"}");
		String devId = post("group/create", "{\"name\":\"dev\"}").id();
		assertEquals(409, post("group/modify/" + devId, "{\"name\":\"ops\"}").status);
		// Keeping the group's own name is not a conflict, so this modify succeeds.
		assertEquals(200, post("group/modify/" + devId, "{\"name\":\"dev\",\"desc\":\"kept name\"}").status);
	}

	@Test
	void deleteRemovesAGroupUnlessUsersHoldIt() throws Exception {
		String heldId = post("group/create", "{\"name\":\"held\"}").id();
		String freeId = post("group/create", "{\"name\":\"free\"}").id();
		post("user/create", "{\"name\":\"bob\",\"utype\":\"LDAP\",\"gIds\":[\"" + heldId + "\"]}");

		// The group that bob holds through gIds cannot be deleted.
		TestService.Reply refused = post("group/delete/" + heldId, null);
		assertEquals("Group has associated users. Remove users before deleting the group.", refused.get("message"));

		assertEquals("success", post("group/delete/" + freeId, null).get("status"));
		// Only the refused group is still listed.
		assertEquals("held", TestService.onlyListed("group/getAll").get("name"));

		// An id that no group has answers 404.
		assertEquals(404, post("group/delete/0123456789abcdef01234567", null).status);
	}
}
