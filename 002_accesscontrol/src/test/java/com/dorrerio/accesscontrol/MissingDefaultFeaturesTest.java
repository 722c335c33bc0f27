/*
 * Checks that the default-features route still answers "success", with an empty list, when the
 * working directory has no bundled features file.
 */
package com.dorrerio.accesscontrol;

import static com.dorrerio.accesscontrol.TestService.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The role routes over a working directory without the default features file.
 */
class MissingDefaultFeaturesTest {

	@BeforeAll
	static void startWithoutDefaultFeatures() throws Exception {
		// The file is deleted from the temporary copy before any request, so the service never
		// sees it.
		Files.delete(TestService.start().resolve("webapps/UnifiedDashboard/config/defaultBundledFeatures.json"));
	}

	@Test
	void thereAreNoDefaultFeatures() throws Exception {
		TestService.Reply features = get("role/default-features/getAll");
		assertEquals("success", features.get("status"));
		assertEquals(List.of(), features.list());
	}
}
