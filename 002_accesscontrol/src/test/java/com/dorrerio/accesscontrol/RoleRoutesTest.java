/*
 * Exercises the role routes over HTTP, from the database through to the permission summary for a
 * user named in the cctx header. Before the first request the class inserts a saasOnly feature
 * into the copied defaults file, so the listing can be seen to filter it. The database is dropped
 * before each test, while the file change lasts for the whole class. SessionRoutesTest reuses the
 * DEPLOYER body and cctx.
 */
package com.dorrerio.accesscontrol;

import static com.dorrerio.accesscontrol.TestService.get;
import static com.dorrerio.accesscontrol.TestService.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RoleRoutesTest {

	/**
	 * A custom ReadWrite role with one project (shop/cart at ReadWrite), one feature at Read and
	 * one tier.
	 */
	static final String DEPLOYER = "{\"name\":\"Deployer\",\"desc\":\"Deploys\",\"type\":\"Custom\",\"perm\":\"ReadWrite\","
			+ "\"projects\":[{\"project\":\"shop\",\"subproject\":\"cart\",\"perm\":\"ReadWrite\"}],"
			+ "\"features\":[{\"fId\":\"Load Test\",\"sfId\":\"Test Execution\",\"perm\":\"Read\"}],"
			+ "\"tiers\":{\"selectedTiers\":[\"web\"],\"pattern\":\"\",\"all\":false}}";

	@BeforeAll
	static void startService() throws Exception {
		Path features = TestService.start().resolve("webapps/UnifiedDashboard/config/defaultBundledFeatures.json");
		// A feature for the SaaS modes only, which the shipped file does not have.
		String shipped = Files.readString(features);
		// The change is made to the temporary copy, not to wdir. It relies on the shipped file
		// writing the key as "features": followed by one space and the bracket.
		Files.writeString(features, shipped.replaceFirst("\"features\": \\[",
				"\"features\": [{\"id\": \"Cluster\", \"saasOnly\": true, \"subFeatures\": []},"));
	}

	@BeforeEach
	void clear() {
		TestService.clearDatabase();
	}

	/**
	 * The cctx header carries Base64 of UTF-8 JSON, for example {"u":"alice"} for a user or
	 * {"pk":...} for a product key.
	 */
	static String cctx(String json) {
		return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void createdRoleIsListedAndItsNameIsTakenInTheAccount() throws Exception {
		String id = post("role/create", DEPLOYER).id();

		JSONObject role = TestService.onlyListed("role/getAll");
		assertEquals(id, role.get("id"));
		assertEquals("Deployer", role.get("name"));
		assertEquals("Custom", role.get("type"));
		assertEquals(List.of(Map.of("project", "shop", "subproject", "cart", "perm", "ReadWrite")), role.get("projects"));
		assertEquals(List.of(Map.of("fId", "Load Test", "sfId", "Test Execution", "perm", "Read")), role.get("features"));
		assertEquals(Map.of("selectedTiers", List.of("web"), "pattern", "", "all", false), role.get("tiers"));

		// The same name in the same default account gives 409; the identical body under
		// accountId=4 succeeds.
		TestService.Reply again = post("role/create", DEPLOYER);
		assertEquals(409, again.status);
		assertEquals("A role with the provided name already exists. Please use a different name.", again.get("message"));
		assertEquals(200, post("role/create?accountId=4", DEPLOYER).status);
	}

	@Test
	void modifiedRoleIsListed() throws Exception {
		String id = post("role/create", DEPLOYER).id();
		// This body has no type, yet the role stays Custom; its projects are replaced by the new
		// list.
		assertEquals("success", post("role/modify/" + id, "{\"name\":\"Deployer\",\"desc\":\"Ships\",\"perm\":\"Read\","
				+ "\"projects\":[{\"project\":\"blog\",\"subproject\":\"All\",\"perm\":\"Read\"}]}").get("status"));
		JSONObject role = TestService.onlyListed("role/getAll");
		assertEquals("Ships", role.get("desc"));
		assertEquals("Read", role.get("perm"));
		assertEquals("Custom", role.get("type"));
		assertEquals("blog", ((JSONObject) ((JSONArray) role.get("projects")).get(0)).get("project"));
	}

	@Test
	void deletedRoleLeavesEveryGroup() throws Exception {
		String roleId = post("role/create", DEPLOYER).id();
		String keptId = post("role/create", "{\"name\":\"Viewer\",\"type\":\"Custom\",\"perm\":\"Read\"}").id();
		post("group/create", "{\"name\":\"deployers\",\"rIds\":[\"" + roleId + "\",\"" + keptId + "\"]}");
		// "shippers" holds only the role about to be deleted, so it should end with no roles.
		post("group/create", "{\"name\":\"shippers\",\"rIds\":[\"" + roleId + "\"]}");

		assertEquals("success", post("role/delete/" + roleId, null).get("status"));

		assertEquals("Viewer", TestService.onlyListed("role/getAll").get("name"));
		// Every role left in any group must be the kept Viewer.
		for (Object group : get("group/getAll").list()) {
			for (Object role : (JSONArray) ((JSONObject) group).get("roles")) {
				assertEquals(keptId, ((JSONObject) role).get("id"));
			}
		}
	}

	@Test
	void defaultFeaturesLeaveOutSaasOnlyOnesOutsideTheSaasModes() throws Exception {
		JSONArray features = get("role/default-features/getAll").list();
		// Only "Load Test" remains: the inserted saasOnly "Cluster" is dropped, because no SaaS
		// mode is set in this class.
		assertEquals(1, features.size());
		JSONObject loadTest = (JSONObject) features.get(0);
		assertEquals("Load Test", loadTest.get("id"));
		assertEquals(4, ((JSONArray) loadTest.get("subFeatures")).size());
	}

	@Test
	void allPermissionsOfTheCctxUser() throws Exception {
		String roleId = post("role/create", DEPLOYER).id();
		String groupId = post("group/create", "{\"name\":\"deployers\",\"rIds\":[\"" + roleId + "\"]}").id();
		post("user/create", "{\"name\":\"alice\",\"gIds\":[\"" + groupId + "\"]}");

		// alice reaches Deployer only through the "deployers" group.
		TestService.Reply reply = post("role/permission/all", "{}", "cctx", cctx("{\"u\":\"alice\"}"));
		assertEquals(200, reply.status);
		// ReadWrite on shop/cart gives 6, the Read feature gives 4 with its siblings at 0, and the
		// tiers come from Deployer. The whole reply is compared as parsed JSON, so key order does
		// not matter.
		assertEquals(new JSONParser().parse("{\"roles\":[\"Deployer\"],\"projectPermissions\":{\"shop\":{\"cart\":6}},"
				+ "\"featurePermissions\":{\"Load Test\":{\"Test Assets\":0,\"Test Data Files\":0,\"Test Execution\":4,"
				+ "\"Load Generators\":0}},\"tierPermissions\":{\"All\":false,\"Patterns\":[],\"SelectedTiers\":[\"web\"]}}"),
				reply.json());

		// Without a cctx header the route answers 400.
		assertEquals(400, post("role/permission/all", "{}").status);
	}
}
