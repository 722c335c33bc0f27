/*
 * Seeds one user through the running service's HTTP routes, then calls UserServiceImpl and
 * GroupServiceImpl directly on the data those routes stored. The service starts once per class,
 * and before each test the database is dropped and rebuilt. The rebuilt data is alice in account
 * 5, in "builders" (the Deployer role, account 5) and in "viewers" (the Viewer and Read Only
 * roles, made without an account). Tests that change data, such as modifying or deleting a role or
 * adding a group, work on this fresh copy and leave nothing behind for the next test.
 */
package com.dorrerio.accesscontrol;

import static com.dorrerio.accesscontrol.TestService.get;
import static com.dorrerio.accesscontrol.TestService.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.accesscontrol.model.Group;
import com.dorrerio.accesscontrol.model.Role;
import com.dorrerio.accesscontrol.service.GroupService;
import com.dorrerio.accesscontrol.service.UserService;
import com.dorrerio.accesscontrol.service.impl.GroupServiceImpl;
import com.dorrerio.accesscontrol.service.impl.UserServiceImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The service calls that the host makes without a route.
 */
class HostServiceCallsTest {

	/**
	 * JUnit builds a new test instance for each test, after the static startService has run, so
	 * these services are constructed once the service and its settings are up.
	 */
	private final UserService userService = new UserServiceImpl();

	private final GroupService groupService = new GroupServiceImpl();

	/**
	 * Kept from the seed because some tests look up, modify or delete these roles by id.
	 */
	private String deployerId;

	private String readOnlyId;

	@BeforeAll
	static void startService() throws Exception {
		// Runs once per class; the database is reset per test instead.
		TestService.start();
	}

	/** alice (account 5) is in "builders" (Deployer) and "viewers" (Viewer, Read Only). */
	@BeforeEach
	void createAlice() throws Exception {
		// Dropping first means each test sees only the seeded users, groups and roles, whatever an
		// earlier test added or deleted.
		TestService.clearDatabase();
		// Deployer is the only role in account 5, given both as the accountId query and as accId
		// in the body, and the only one with a non-empty tier pattern.
		deployerId = post("role/create?accountId=5", "{\"name\":\"Deployer\",\"type\":\"Custom\",\"perm\":\"ReadWrite\",\"accId\":5,"
				+ "\"tiers\":{\"selectedTiers\":[\"web\"],\"pattern\":\"web-.*\",\"all\":false}}").id();
		// No account is given here or for "viewers", which is why account-0 lookups find them and
		// deleting account 5's data leaves them.
		String viewerId = post("role/create", "{\"name\":\"Viewer\",\"type\":\"Custom\",\"perm\":\"Read\","
				+ "\"tiers\":{\"selectedTiers\":[\"db\",\"web\"],\"pattern\":\"\",\"all\":false}}").id();
		// The one System role. It has no tiers, and that absence drives the default tier merge.
		readOnlyId = post("role/create", "{\"name\":\"Read Only\",\"type\":\"System\",\"perm\":\"Read\"}").id();
		String buildersId = post("group/create", "{\"name\":\"builders\",\"accId\":5,\"environments\":[\"dev\"],\"rIds\":[\""
				+ deployerId + "\"]}").id();
		String viewersId = post("group/create", "{\"name\":\"viewers\",\"environments\":[\"qa\",\"prod\"],\"rIds\":[\""
				+ viewerId + "\",\"" + readOnlyId + "\"]}").id();
		// The gIds link alice to both groups; her roles and environments are reached only through
		// them.
		post("user/create", "{\"name\":\"alice\",\"accId\":5,\"gIds\":[\"" + buildersId + "\",\"" + viewersId + "\"]}");
	}

	/**
	 * Collects to a set so assertions ignore order and duplicate names.
	 */
	private static Set<String> roleNames(List<Role> roles) {
		return roles.stream().map(Role::getName).collect(Collectors.toSet());
	}

	/**
	 * Reads a route's "data" array and keeps each item's "name"; each item must be a JSON object.
	 */
	private static Set<Object> listedNames(String path) throws Exception {
		return ((List<?>) get(path).list()).stream().map(item -> ((Map<?, ?>) item).get("name")).collect(Collectors.toSet());
	}

	@Test
	void roleNamesAndPermissionsOfAUserComeFromAllHerGroups() {
		// Set.copyOf drops order and repeats. Both roles in "viewers" carry Read, so the
		// permission set has two members.
		assertEquals(Set.of("Deployer", "Viewer", "Read Only"), Set.copyOf(userService.getRoleNameListByUserName("alice")));
		assertEquals(Set.of("ReadWrite", "Read"), Set.copyOf(userService.getRolePermissionsByUserName("alice")));
		// An unknown user gives an empty list, not null.
		assertEquals(List.of(), userService.getRoleNameListByUserName("nobody"));
		assertEquals(List.of(), userService.getRolePermissionsByUserName("nobody"));
	}

	@Test
	void highestSystemRolePermissionCountsSystemRolesOnly() {
		// The roles come back as a mutable list, which the next steps change in memory.
		List<Role> roles = userService.getUserRolesByUserName("alice").getRoles();
		// Read Only is the one system role; Deployer's ReadWrite is a custom role's.
		assertEquals(4, userService.getHighestSystemRolePermission(roles));
		// Only the in-memory copy changes to System; nothing is saved. The next call sees
		// Deployer's ReadWrite, so the level goes from 4 (Read) to 6 (ReadWrite).
		roles.stream().filter(role -> "Deployer".equals(role.getName())).forEach(role -> role.setType("System"));
		assertEquals(6, userService.getHighestSystemRolePermission(roles));
	}

	@Test
	void systemRolesTakeTheDefaultProjectsAndTiers() throws Exception {
		// Gives the system role a "db" tier, to show that tiers stored on a system role do not
		// limit it.
		post("role/modify/" + readOnlyId, "{\"name\":\"Read Only\",\"type\":\"System\",\"perm\":\"Read\","
				+ "\"tiers\":{\"selectedTiers\":[\"db\"],\"pattern\":\"\",\"all\":false}}");
		Role readOnly = userService.getUserRolesByUserName("alice").getRoles().stream()
				.filter(role -> "Read Only".equals(role.getName())).findFirst().get();
		// The stored projects of a system role are replaced by one entry: All/All at the role's
		// own perm.
		assertEquals(1, readOnly.getProjects().size());
		assertEquals(List.of("All", "All", "Read"), List.of(readOnly.getProjects().get(0).getProject(),
				readOnly.getProjects().get(0).getSubproject(), readOnly.getProjects().get(0).getPerm()));
		// With a system role among alice's roles, the merged tiers grant All.
		assertEquals(true, userService.fetchMergedTierDetails("alice").get("All"));
	}

	@Test
	void mergedTierDetailsUniteTheTiersOfAllRoles() throws Exception {
		// Read Only has no tiers, which leaves the merge at its default.
		assertEquals(Map.of("All", false, "Patterns", List.of(), "SelectedTiers", List.of()),
				userService.fetchMergedTierDetails("alice"));

		// With Read Only gone, only the two custom roles are merged.
		post("role/delete/" + readOnlyId, null);
		Map<String, Object> tiers = userService.fetchMergedTierDetails("alice");
		assertEquals(false, tiers.get("All"));
		// Viewer's empty pattern is left out, so only Deployer's "web-.*" remains.
		assertEquals(List.of("web-.*"), tiers.get("Patterns"));
		// Deployer gives "web" and Viewer gives "db" and "web"; the set check ignores order and
		// whether "web" appears twice.
		assertEquals(Set.of("web", "db"), Set.copyOf((List<?>) tiers.get("SelectedTiers")));
		// An unknown user gets an empty map, not the default map with All false.
		assertEquals(Map.of(), userService.fetchMergedTierDetails("nobody"));
	}

	@Test
	void groupsAndEnvironmentsOfAUserInHerAccount() {
		// Both groups come back for account 5, although "viewers" was made without an account.
		assertEquals(Set.of("builders", "viewers"), userService.getGroupsForUser("alice", 5).stream().map(Group::getName).collect(Collectors.toSet()));
		assertEquals(Set.of("dev", "qa", "prod"), Set.copyOf(userService.fetchUserEnvironments("alice", 5)));
		// For another account the groups are null, while the environments below are an empty list.
		assertNull(userService.getGroupsForUser("alice", 6));
		assertEquals(List.of(), userService.fetchUserEnvironments("alice", 6));
	}

	@Test
	void deletingAnAccountsDataKeepsOtherAccounts() throws Exception {
		// Removes alice, "builders" and Deployer, which belong to account 5; data made without an
		// account stays.
		assertTrue(userService.deleteUserGroupRoleDataByAccountId(5));
		assertEquals(0, get("user/getAll").list().size());
		assertEquals(Set.of("viewers"), listedNames("group/getAll"));
		assertEquals(Set.of("Viewer", "Read Only"), listedNames("role/getAll"));
	}

	@Test
	void ldapGroupEntriesResolveToTheRolesOfThoseGroupsInTheUsersAccount() throws Exception {
		// A second "builders" in account 6 with a different role, so that lookups by name must
		// also match the account.
		post("group/create", "{\"name\":\"builders\",\"accId\":6,\"rIds\":[\"" + readOnlyId + "\"]}");
		// Each entry is "name@@rest". Only the trimmed name is kept, and " builders " and
		// "builders" collapse into one. A name with no matching group, such as "unknown", is still
		// returned.
		Set<String> groupNames = groupService.extractLDAPUserGroupNames(
				List.of(" builders @@cn=builders", "viewers@@cn=viewers", "builders@@other", "unknown@@x"), "alice");
		assertEquals(Set.of("builders", "viewers", "unknown"), groupNames);
		// In account 5 only account 5's "builders" matches, so "viewers" adds nothing here.
		assertEquals(Set.of("Deployer"), roleNames(groupService.getAllRolesByGroupNames(groupNames, 5)));
		// Account 6's own "builders" grants its own role, not account 5's.
		assertEquals(Set.of("Read Only"), roleNames(groupService.getAllRolesByGroupNames(groupNames, 6)));
		// Account 0 matches "viewers", made without an account, and neither "builders".
		assertEquals(Set.of("Viewer", "Read Only"), roleNames(groupService.getAllRolesByGroupNames(groupNames, 0)));
	}

	@Test
	void rolesForAGroup() throws Exception {
		// The seed keeps no group ids, so the builders id is found through alice's groups.
		String buildersId = userService.getGroupsForUser("alice", 5).stream()
				.filter(group -> "builders".equals(group.getName())).findFirst().get().getId();
		List<Role> roles = groupService.getRolesForGroup(buildersId);
		assertEquals(1, roles.size());
		assertEquals(deployerId, roles.get(0).getId());
		// The roles come back whole, tiers included.
		assertEquals(List.of("web"), roles.get(0).getTiers().getSelectedTiers());

		String emptyId = post("group/create", "{\"name\":\"empty\"}").id();
		// A group with no role ids gives null rather than an empty list.
		assertNull(groupService.getRolesForGroup(emptyId));
	}

	@Test
	void groupEnvironmentsAreAppendedInTheGroupsAccount() throws Exception {
		// A same-named group in account 6, so the update must pick its group by account.
		post("group/create", "{\"name\":\"builders\",\"accId\":6}");
		// "staging" goes to account 6's builders and never reaches alice's account 5 group.
		assertTrue(groupService.addOrUpdateGroupEnvironments("builders", List.of("staging"), 6));
		assertTrue(groupService.addOrUpdateGroupEnvironments("builders", List.of("qa"), 5));
		// Adding "qa" to builders leaves alice's environment set unchanged, because "viewers"
		// already gives qa.
		assertEquals(Set.of("dev", "qa", "prod"), Set.copyOf(userService.fetchUserEnvironments("alice", 5)));
		// The new environment is appended after the existing "dev", in order.
		assertEquals(List.of("dev", "qa"), userService.getGroupsForUser("alice", 5).stream()
				.filter(group -> "builders".equals(group.getName())).findFirst().get().getEnvironments());
		// An unknown group name returns false.
		assertFalse(groupService.addOrUpdateGroupEnvironments("nothing", List.of("qa"), 5));
	}
}
