package com.dorrerio.accesscontrol.util;

import com.dorrerio.accesscontrol.constants.RoleConstants;
import com.dorrerio.accesscontrol.dto.FeatureDTO;
import com.dorrerio.accesscontrol.dto.ProjectDTO;
import com.dorrerio.accesscontrol.dto.TierDTO;
import com.dorrerio.accesscontrol.model.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Merges role definitions into nested permission maps. Levels come from
 * RoleConstants.PERMISSION_LEVELS, and merges keep the higher number.
 */
public class PermissionProcessor {

	private static final Logger logger = LogManager.getLogger(PermissionProcessor.class);

	/**
	 * The no-permission baseline goes in first, so every known feature and sub-feature is present
	 * even when roles is null or empty.
	 */
	public static Map<String, Map<String, Integer>> buildFeaturePermissionMap(List<Role> roles) {
		Map<String, Map<String, Integer>> featurePermissionsMap = new HashMap<>();

		try {
			// Step 1: Assign default "No Permission" for all features and sub-features
			List<FeatureDTO> defaultFeaturePerms = SystemRoleProcessor.assignNoPermissionForAllFeaturesAndSubFeatures();
			updateFeaturePermissions(defaultFeaturePerms, featurePermissionsMap);

			if (roles != null && !roles.isEmpty()) {
				for (Role role : roles) {

					// Role types are compared case-sensitively; types other than "System" and
					// "Custom" add nothing.
					if (RoleConstants.SYSTEM_ROLE_TYPE.equals(role.getType())) {
						// Step 2: Assign default system role permissions
						List<FeatureDTO> systemRoleFeaturePerms = SystemRoleProcessor.assignDefaultFeatures(role.getName());
						updateFeaturePermissions(systemRoleFeaturePerms, featurePermissionsMap);
					} else if (RoleConstants.CUSTOM_ROLE_TYPE.equals(role.getType())) {
						// Step 3: Handle custom roles (if applicable)
						List<FeatureDTO> customFeatures = role.getFeatures();
						// A null feature list throws here. The catch then returns the map as built
						// so far and skips the remaining roles.
						if (!customFeatures.isEmpty()) {
							updateFeaturePermissionsWithCustomRoles(featurePermissionsMap, customFeatures);
						}
					}
				}
			}

		} catch (Exception e) {
			// Log and handle errors during processing
			logger.error("Error while building feature-subfeature permission map: " + e.getMessage(), e);
		}

		return featurePermissionsMap;
	}

	/**
	 * Updates the feature-subfeature permission map based on the list of default
	 * features and their permissions.
	 *
	 * @param defaultFeatures      List of default features with their associated
	 *                             permissions and details.
	 * @param featurePermissionsMap Map to store feature-subfeature permission levels.
	 *
	 * <p>Process Flow:</p>
	 * <ol>
	 *   <li>Create an initial feature-subfeature permission map from the given default features.</li>
	 *   <li>Iterate through the initial permission map and merge feature and sub-feature permissions.</li>
	 *   <li>For each feature:
	 *     <ul>
	 *       <li>Ensure the feature is present in the main permission map.</li>
	 *       <li>For each sub-feature and its associated permission:
	 *         <ul>
	 *           <li>Merge the permission into the main permission map by taking the highest level if conflicts arise.</li>
	 *         </ul>
	 *       </li>
	 *     </ul>
	 *   </li>
	 *   <li>Update the main permission map with the merged permissions.</li>
	 * </ol>
	 */
	private static void updateFeaturePermissions(List<FeatureDTO> defaultFeatures,
			Map<String, Map<String, Integer>> featurePermissionsMap) {

		Map<String, Map<String, Integer>> featurePermsMap = createInitialFeaturePermissionMap(defaultFeatures);

		featurePermsMap.forEach((feature, subFeatures) -> {
			// Ensure the feature exists in the main permission map
			featurePermissionsMap.putIfAbsent(feature, new HashMap<>());

			// Iterate through each sub-feature and its permission
			subFeatures.forEach((subFeature, permission) -> {
				// A role can only raise a level, never lower it; for example, an existing 1 and an
				// incoming 3 give 3.
				featurePermissionsMap.get(feature).merge(subFeature, permission, Math::max);
			});
		});
	}

	/**
	 * Creates an initial feature-subfeature permission map from the provided list of
	 * default features.
	 *
	 * @param defaultFeatures List of default features with their associated permissions.
	 * @return A map where each feature ID is mapped to a sub-map containing sub-feature IDs
	 *         and their corresponding permission levels.
	 *
	 * <p>Process Flow:</p>
	 * <ol>
	 *   <li>Iterate through each feature in the input list.</li>
	 *   <li>Use the {@code computeIfAbsent} method to ensure that a sub-map for each feature
	 *       is created if it does not exist.</li>
	 *   <li>Look up the permission level for the feature in {@code RoleConstants.PERMISSION_LEVELS}.</li>
	 *   <li>Default the permission level to {@code 0} if the lookup fails (e.g., no permission found).</li>
	 *   <li>Add the sub-feature ID and its permission level to the sub-map associated with the feature ID.</li>
	 * </ol>
	 */
	public static Map<String, Map<String, Integer>> createInitialFeaturePermissionMap(List<FeatureDTO> defaultFeatures) {
		Map<String, Map<String, Integer>> featurePermissionMap = new HashMap<>();

		// Process each feature and its permission
		for (FeatureDTO feature : defaultFeatures) {
			// Ensure a sub-map exists for the feature ID
			featurePermissionMap.computeIfAbsent(feature.getfId(), k -> new HashMap<>())
					// Add the sub-feature ID with its permission level (default to 0 if not found)
					.put(feature.getSfId(), RoleConstants.PERMISSION_LEVELS.getOrDefault(feature.getPerm(),
							RoleConstants.PERMISSION_LEVEL_PERMISSION_NONE));
		}

		return featurePermissionMap;
	}

	/**
	 * Updates the feature-subfeature permission map with permissions from custom roles.
	 *
	 * @param featurePermissionMap A map to store feature-subfeature permission levels.
	 *                             The structure is {@code Map<FeatureID, Map<SubFeatureID, PermissionLevel>>}.
	 * @param customFeatureList    A list of custom features with their associated permissions and details.
	 *
	 * <p>Key Points:</p>
	 * <ul>
	 *   <li>For each feature in the custom list:
	 *     <ul>
	 *       <li>Retrieve the feature ID and sub-feature ID.</li>
	 *       <li>Fetch the permission level for the feature and default to {@code 0} if the permission is not found.</li>
	 *       <li>If the sub-map for the feature does not exist, it is created.</li>
	 *       <li>Insert the permission level for the sub-feature, keeping the higher level if one already exists.</li>
	 *     </ul>
	 *   </li>
	 *   <li>Log any exceptions that occur during processing.</li>
	 * </ul>
	 */
	public static void updateFeaturePermissionsWithCustomRoles(Map<String, Map<String, Integer>> featurePermissionMap,
			List<FeatureDTO> customFeatureList) {
		try {
			// An exception stops at the failing entry; entries merged before it remain in the map.
			customFeatureList.forEach(customFeature -> {
				// Extract feature ID, sub-feature ID, and permission level for the custom role
				String featureId = customFeature.getfId();
				String subFeatureId = customFeature.getSfId();
				int customPermissionLevel = RoleConstants.PERMISSION_LEVELS.getOrDefault(customFeature.getPerm(),
						RoleConstants.PERMISSION_LEVEL_PERMISSION_NONE);

				// Compute the sub-feature map if it does not exist for the given feature ID
				Map<String, Integer> featureMap = featurePermissionMap.computeIfAbsent(featureId,
						key -> new HashMap<>());

				 // Merge the permission level for the sub-feature, taking the higher value if conflicts occur
				featureMap.merge(subFeatureId, customPermissionLevel, Math::max);
			});
		} catch (Exception e) {
			// Log any errors that occur during processing
			logger.error("Error while updating feature permissions with custom roles: {}", e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the highest permission level among all system roles in the provided
	 * list of roles.
	 * 
	 * @param roles List of {@code Role} objects containing role details, including
	 *              type and permissions.
	 * @return The highest permission level as an integer.
	 *         Defaults to 0 if no system roles are found or roles are null.
	 */
	public static int getHighestSystemRolePermission(List<Role> roles) {
		// A null roles list throws inside the try and ends up returning 0.
		int highestPermissionLevel = RoleConstants.PERMISSION_LEVEL_PERMISSION_NONE; // Default value if no system roles are found

		try {
			for (Role role : roles) {

				// Check if the role type is "System"
				if (RoleConstants.SYSTEM_ROLE_TYPE.equals(role.getType())) {
					// Fetch the permission level from the role constants and get its integer value
					Integer permissionLevel = RoleConstants.PERMISSION_LEVELS.get(role.getPerm());
					// Unknown permission strings are skipped, which gives the same result as 0
					// because the floor is already 0.
					if (permissionLevel != null) {
						// Update the highest permission level found so far
						highestPermissionLevel = Math.max(highestPermissionLevel, permissionLevel);
					}
				}
			}

		} catch (Exception e) {
			// Log the exception for any unexpected errors during processing
			logger.error("Error while calculating highest system role permission: " + e.getMessage(), e);
		}

		return highestPermissionLevel;
	}

	/**
	 * Takes the union of every role's tier settings; "All" is true if any single role sets it.
	 */
	public static Map<String, Object> buildMergedTierDetailsMap(List<Role> userRoles) {

		Map<String, Object> mergedTiersMap = new HashMap<>();

		try {
			boolean isAll = false;
			Set<String> uniquePatterns = new HashSet<>();
			Set<String> uniqueTiers = new HashSet<>();

			// Process the user's role to extract relevant tier details
			for (Role role : userRoles) {
				// A role with null tiers throws. The catch then returns the default result, since
				// nothing is put into the map before the loop ends.
				TierDTO tiers = role.getTiers();

				// Update isAll flag if any role has the "All" flag set to true
				if (tiers.isAll()) {
					isAll = true;
				}

				// Add unique patterns from the role's pattern field
				if (tiers.getPattern() != null && tiers.getPattern().length() > 0) {
					uniquePatterns.add(tiers.getPattern());
				}

				// Add unique selected tiers from the role's selectedTiers field
				if (tiers.getSelectedTiers() != null) {
					uniqueTiers.addAll(tiers.getSelectedTiers());
				}
			}

			// Add merged values to the map
			mergedTiersMap.put(RoleConstants.KEY_ALL, isAll);
			// Converted from hash sets, so list order is unspecified and duplicates are removed.
			mergedTiersMap.put(RoleConstants.KEY_PATTERNS, new ArrayList<>(uniquePatterns));
			mergedTiersMap.put(RoleConstants.KEY_SELECTED_TIERS, new ArrayList<>(uniqueTiers));

		} catch (Exception e) {
			// Handle errors and populate the map with "All" set to false and empty patterns
			// and selectedTiers
			mergedTiersMap.put(RoleConstants.KEY_ALL, false);
			mergedTiersMap.put(RoleConstants.KEY_PATTERNS, new ArrayList<String>());
			mergedTiersMap.put(RoleConstants.KEY_SELECTED_TIERS, new ArrayList<String>());

			// Print error details
			logger.error("Error while merging tier details: {}", e.getMessage(), e);
		}

		// Return the merged tier details map
		return mergedTiersMap;

	}

	/**
	 * Builds a nested project-subproject permission map from the given user roles.
	 * The permission map is used to determine access rights for projects and their
	 * sub-projects.
	 * 
	 * @param roles List of {@code Role} objects containing project and role
	 *              information.
	 * @return A nested map where:
	 *         <ul>
	 *         <li>Outer map key: Project name.</li>
	 *         <li>Inner map key: Subproject name. Use "All" to represent all
	 *         subprojects.</li>
	 *         <li>Inner map value: Permission level for the project or
	 *         subproject.</li>
	 *         </ul>
	 */
	public static Map<String, Map<String, Integer>> buildProjectPermissionMap(List<Role> roles) {
		// Initialize the nested map
		Map<String, Map<String, Integer>> projectPermissionMap = new HashMap<>();

		// A null roles list throws and falls through to the All:All level 0 result below.
		try {

			// Check whether any role is of type "System" and whether any role is of type "Custom"
			boolean systemRole = roles.stream().anyMatch(role -> RoleConstants.SYSTEM_ROLE_TYPE.equals(role.getType()));
			boolean customRole = roles.stream().anyMatch(role -> RoleConstants.CUSTOM_ROLE_TYPE.equals(role.getType()));

			// If a system role exists, assign the All:All permission to the projectPermissionMap
			if (systemRole) {
				// Get the highest permission level from system roles
				int highestSystemRolePermission = PermissionProcessor.getHighestSystemRolePermission(roles);

				// Assign a special "All:All" permission level to projectPermissionMap
				Map<String, Integer> subProjectMap = new HashMap<>();
				// For example, system roles mapping to 1 and 3 give All:All 3.
				subProjectMap.put(RoleConstants.ALL, highestSystemRolePermission); // "All" subproject with highest permission level
				projectPermissionMap.put(RoleConstants.ALL, subProjectMap); // Nested map with "All:All"

				// Return the final projectPermissionMap
				return projectPermissionMap;
			} else if (customRole) {

				// Process custom roles
				for (Role role : roles) {

					if (RoleConstants.CUSTOM_ROLE_TYPE.equals(role.getType())) {
						// Iterate over the list of projects in each custom role
						List<ProjectDTO> projects = role.getProjects();
						if (projects != null) {
							for (ProjectDTO projectDTO : projects) {
								String projectName = projectDTO.getProject();
								String subProjectName = projectDTO.getSubproject();
								int permissionLevel = RoleConstants.PERMISSION_LEVELS.getOrDefault(projectDTO.getPerm(),
										RoleConstants.PERMISSION_LEVEL_PERMISSION_NONE);

								// Handle "All" keyword for projects or subprojects
								if (RoleConstants.ALL.equals(projectName)) {
									// If the project is "All", replace the map with "All:All", keeping the
									// higher level where an earlier role granted All:All too
									int allLevel = Math.max(permissionLevel,
											projectPermissionMap.getOrDefault(RoleConstants.ALL, Map.of()).getOrDefault(RoleConstants.ALL,
													RoleConstants.PERMISSION_LEVEL_PERMISSION_NONE));
									projectPermissionMap.clear(); // Clear the map if "All" is specified
									projectPermissionMap.put(RoleConstants.ALL, new HashMap<>());
									projectPermissionMap.get(RoleConstants.ALL).put(RoleConstants.ALL, allLevel);
									// This only leaves the current role's project loop; the
									// remaining roles are still processed.
									break; // Skip the remaining projects of this role
								} else if (RoleConstants.ALL.equals(subProjectName)) {
									// If the subProject is "All", assign "All" and ignore other subprojects,
									// keeping the higher level where an earlier role granted "All" too
									int allLevel = Math.max(permissionLevel,
											projectPermissionMap.getOrDefault(projectName, Map.of()).getOrDefault(RoleConstants.ALL,
													RoleConstants.PERMISSION_LEVEL_PERMISSION_NONE));
									projectPermissionMap.computeIfAbsent(projectName, k -> new HashMap<>()).clear();
									projectPermissionMap.get(projectName).put(RoleConstants.ALL, allLevel);
								} else {
									// Normal case: Assign project and subproject permission levels
									projectPermissionMap.computeIfAbsent(projectName, k -> new HashMap<>()).merge(
											subProjectName, permissionLevel, Math::max // Take the higher permission level in case of collision
									);
								}
							}
						}

					}
				}

			} else {
				// If no "System" or "Custom" roles are found, all projects and subprojects
				// have no permissions
				Map<String, Integer> subProjectMap = new HashMap<>();
				// Reached when no role is of type "System" or "Custom", including an empty list.
				subProjectMap.put(RoleConstants.ALL, RoleConstants.PERMISSION_LEVEL_PERMISSION_NONE); // Represent "All" subproject with no permissions
				projectPermissionMap.put(RoleConstants.ALL, subProjectMap); // Nested map with "All:All" and no permission
			}

		} catch (Exception e) {
			// All projects and subprojects have no permissions
			Map<String, Integer> subProjectMap = new HashMap<>();
			// Entries already built before the error are kept alongside this All:All level 0.
			subProjectMap.put(RoleConstants.ALL, RoleConstants.PERMISSION_LEVEL_PERMISSION_NONE); // Represent "All" subproject with no permissions
			projectPermissionMap.put(RoleConstants.ALL, subProjectMap); // Nested map with "All:All" and no permission
			// Log and handle errors during processing
			logger.error("Error while building project permission map: " + e.getMessage(), e);
		}

		return projectPermissionMap;
	}

}
