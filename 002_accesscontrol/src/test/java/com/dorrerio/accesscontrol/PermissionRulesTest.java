/*
 * Calls PermissionProcessor directly on roles built in memory, with no service running. The levels
 * are 0 for none, 4 for Read and 6 for ReadWrite. Project maps are keyed project then subproject,
 * and feature maps feature then sub-feature. Feature maps start from the bundled default features,
 * read from the shipped working directory.
 */
package com.dorrerio.accesscontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.accesscontrol.dto.FeatureDTO;
import com.dorrerio.accesscontrol.dto.ProjectDTO;
import com.dorrerio.accesscontrol.model.Role;
import com.dorrerio.accesscontrol.util.PermissionProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules by which PermissionProcessor and SystemRoleProcessor turn roles into permissions, over
 * the shipped default features.
 */
class PermissionRulesTest {

	@BeforeAll
	static void useShippedWorkingDirectory() {
		// Points at the shipped wdir itself, not a copy, so these tests only read it.
		System.setProperty("NS_WDIR", "wdir");
	}

	/**
	 * Projects go into a fixed-size list, and features into a mutable ArrayList so tests can add
	 * to it.
	 */
	private static Role role(String type, String name, String perm, ProjectDTO... projects) {
		Role role = new Role();
		role.setType(type);
		role.setName(name);
		role.setPerm(perm);
		role.setProjects(Arrays.asList(projects));
		role.setFeatures(new ArrayList<>());
		return role;
	}

	/**
	 * One grant on the "Test Execution" sub-feature of "Load Test".
	 */
	private static FeatureDTO testExecution(String perm) {
		FeatureDTO feature = new FeatureDTO();
		feature.setfId("Load Test");
		feature.setSfId("Test Execution");
		feature.setPerm(perm);
		return feature;
	}

	/**
	 * The four sub-features of "Load Test" in the bundled defaults, all at one level.
	 */
	private static Map<String, Integer> all(int level) {
		return Map.of("Test Assets", level, "Test Data Files", level, "Test Execution", level, "Load Generators", level);
	}

	@Test
	void aSystemRoleGivesAllProjectsAtTheHighestSystemLevelAndCustomProjectsAreIgnored() {
		// This custom role's shop/cart grant is dropped once any system role is present.
		Role custom = role("Custom", "Deployer", "ReadWrite", new ProjectDTO("shop", "cart", "ReadWrite"));
		assertEquals(Map.of("All", Map.of("All", 4)), PermissionProcessor.buildProjectPermissionMap(
				List.of(role("System", "Read Only", "Read"), custom)));
		// With two system roles the higher perm wins: Admin's ReadWrite (6) over Read Only's Read
		// (4).
		assertEquals(Map.of("All", Map.of("All", 6)), PermissionProcessor.buildProjectPermissionMap(
				List.of(role("System", "Read Only", "Read"), role("System", "Admin", "ReadWrite"))));
	}

	@Test
	void customProjectsKeepTheHighestLevelAndAllReplacesWhatItCovers() {
		// For shop/cart, B grants both ReadWrite (6) and Read (4), and A grants Read; the highest,
		// 6, is kept. shop/till only ever gets 4.
		assertEquals(Map.of("shop", Map.of("cart", 6, "till", 4)), PermissionProcessor.buildProjectPermissionMap(List.of(
				role("Custom", "A", "Read", new ProjectDTO("shop", "cart", "Read"), new ProjectDTO("shop", "till", "Read")),
				role("Custom", "B", "Read", new ProjectDTO("shop", "cart", "ReadWrite"), new ProjectDTO("shop", "cart", "Read")))));
		// shop/All replaces shop/cart even though cart was at 6 and All is only 4.
		assertEquals(Map.of("shop", Map.of("All", 4)), PermissionProcessor.buildProjectPermissionMap(List.of(
				role("Custom", "A", "Read", new ProjectDTO("shop", "cart", "ReadWrite"), new ProjectDTO("shop", "All", "Read")))));
		// All/All replaces every project, including "blog", which is listed after it.
		assertEquals(Map.of("All", Map.of("All", 6)), PermissionProcessor.buildProjectPermissionMap(List.of(
				role("Custom", "A", "Read", new ProjectDTO("shop", "cart", "Read"), new ProjectDTO("All", "All", "ReadWrite"),
						new ProjectDTO("blog", "posts", "Read")))));
		// With no roles at all, the map still holds All/All at 0.
		assertEquals(Map.of("All", Map.of("All", 0)), PermissionProcessor.buildProjectPermissionMap(List.of()));
		// A later role's lower "All" level does not lower what an earlier role granted.
		assertEquals(Map.of("All", Map.of("All", 6)), PermissionProcessor.buildProjectPermissionMap(List.of(
				role("Custom", "A", "Read", new ProjectDTO("All", "All", "ReadWrite")),
				role("Custom", "B", "Read", new ProjectDTO("All", "All", "Read")))));
		// The same holds at project level: shop/All stays at 6.
		assertEquals(Map.of("shop", Map.of("All", 6)), PermissionProcessor.buildProjectPermissionMap(List.of(
				role("Custom", "A", "Read", new ProjectDTO("shop", "All", "ReadWrite")),
				role("Custom", "B", "Read", new ProjectDTO("shop", "All", "Read")))));
	}

	@Test
	void featuresStartAtNoPermissionAndSystemRolesTakeTheirBundledLevels() {
		// The feature keys come from the bundled file even with no roles, each at 0.
		assertEquals(Map.of("Load Test", all(0)), PermissionProcessor.buildFeaturePermissionMap(List.of()));
		assertEquals(Map.of("Load Test", all(4)), PermissionProcessor.buildFeaturePermissionMap(
				List.of(role("System", "Read Only", "Read"))));
		// SaasAdmin takes the levels bundled for Admin.
		assertEquals(Map.of("Load Test", all(6)), PermissionProcessor.buildFeaturePermissionMap(
				List.of(role("System", "SaasAdmin", "ReadWrite"), role("System", "Read Only", "Read"))));
	}

	@Test
	void customFeaturesRaiseOnlyTheirSubFeatureToTheHighestLevel() {
		// Reader grants Read (4) and Writer grants ReadWrite (6), both on Test Execution only.
		Role reader = role("Custom", "Reader", "Read");
		reader.getFeatures().add(testExecution("Read"));
		Role writer = role("Custom", "Writer", "ReadWrite");
		writer.getFeatures().add(testExecution("ReadWrite"));

		// Only Test Execution rises, to 6; the other three sub-features stay at 0.
		Map<String, Integer> expected = new HashMap<>(all(0));
		expected.put("Test Execution", 6);
		assertEquals(Map.of("Load Test", expected), PermissionProcessor.buildFeaturePermissionMap(List.of(writer, reader)));
		// Swapping the role order gives the same map, so the highest level wins, not the last.
		assertEquals(Map.of("Load Test", expected), PermissionProcessor.buildFeaturePermissionMap(List.of(reader, writer)));
	}
}
