/*
 * Covers the routes that read user sessions from Redis through RedissonCacheServiceImpl. The tests
 * write sessions straight into the cache, then query the service over HTTP. Before each test both
 * the database and the session map are emptied, so sessions do not carry across tests. A Redis
 * server must be running.
 */
package com.dorrerio.accesscontrol;

import static com.dorrerio.accesscontrol.TestService.get;
import static com.dorrerio.accesscontrol.TestService.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.accesscontrol.dto.UserSessionDTO;
import com.dorrerio.accesscontrol.service.RedissonCacheService;
import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RMapCache;

/**
 * Sessions in the Redis server at REDIS_ADDRESS (default redis://127.0.0.1:6379), which .ci/run
 * starts.
 */
class SessionRoutesTest {

	/**
	 * Used both to plant sessions and to clear the session map, in the same Redis that the service
	 * reads.
	 */
	private final RedissonCacheService cache = new RedissonCacheServiceImpl();

	@BeforeAll
	static void startService() throws Exception {
		TestService.start();
	}

	@BeforeEach
	void clear() {
		TestService.clearDatabase();
		((RMapCache<?, ?>) cache.retrieveRMapCache()).clear();
	}

	private void saveSession(String productKey, String username, long loginTimestamp) {
		// The session is stored under its product key, with role Deployer and login type "Native";
		// the null fields play no part in these tests.
		UserSessionDTO session = new UserSessionDTO(username, productKey, List.of("Deployer"), null, null, null, "Native");
		session.setLoginTimestamp(loginTimestamp);
		cache.save(productKey, session);
	}

	@Test
	void loggedInUsersShowEachUserOnceAtTheLatestLogin() throws Exception {
		// With no sessions in the cache the route answers with a message rather than a list.
		assertEquals("No logged-in users found", get("user/logged-in-users").get("message"));

		saveSession("pk-a1", "alice", 1000);
		// A second session for alice under another key; only her later login, 2000, should be
		// listed.
		saveSession("pk-a2", "alice", 2000);
		saveSession("pk-b", "bob", 3000);

		TestService.Reply reply = get("user/logged-in-users");
		assertEquals("success", reply.get("status"));
		// Timestamps come back as Long because json-simple parses JSON integers that way.
		assertEquals(Set.of(Map.of("username", "alice", "loginTimestamp", 2000L),
				Map.of("username", "bob", "loginTimestamp", 3000L)), Set.copyOf(reply.list()));
	}

	@Test
	void projectPermissionsOfTheUserWhoseSessionHoldsTheProductKey() throws Exception {
		String roleId = post("role/create", RoleRoutesTest.DEPLOYER).id();
		String groupId = post("group/create", "{\"name\":\"deployers\",\"rIds\":[\"" + roleId + "\"]}").id();
		post("user/create", "{\"name\":\"alice\",\"gIds\":[\"" + groupId + "\"]}");
		// The product key pk-a2 leads to alice, and from her to the Deployer role.
		saveSession("pk-a2", "alice", 2000);

		TestService.Reply reply = get("role/project/permission", "cctx", RoleRoutesTest.cctx("{\"pk\":\"pk-a2\"}"));
		assertEquals(200, reply.status);
		// Deployer's ReadWrite on shop/cart gives 6.
		assertEquals(Map.of("shop", Map.of("cart", 6L)), reply.data());

		// An unknown product key gives an "error" status in the body; the HTTP status is not
		// checked here.
		assertEquals("error", get("role/project/permission", "cctx", RoleRoutesTest.cctx("{\"pk\":\"pk-none\"}")).get("status"));
		// A cctx header with a user but no product key gives 400.
		assertEquals(400, get("role/project/permission", "cctx", RoleRoutesTest.cctx("{\"u\":\"alice\"}")).status);
	}
}
