/*
 * Answers role requests by chaining RoleRepository for storage, RoleMapper to convert between the
 * client, model and database forms, and ResponseUtil for the reply. The permission methods start
 * from a username, get the user's roles through UserService and pass them to PermissionProcessor,
 * which builds the project, feature and tier maps. fetchProjectPermissions first finds that
 * username in the session cached under a product key. Each instance builds its own repository,
 * mapper and services, while the cache client beneath them is shared.
 */
package com.dorrerio.accesscontrol.service.impl;

import com.dorrerio.accesscontrol.dto.PermissionRequestDTO;
import com.dorrerio.accesscontrol.dto.RoleDTO;
import com.dorrerio.accesscontrol.dto.RoleUserMappingDTO;
import com.dorrerio.accesscontrol.dto.UserRoleMappingDTO;
import com.dorrerio.accesscontrol.dto.UserSessionDTO;
import com.dorrerio.accesscontrol.exception.DatabaseOperationException;
import com.dorrerio.accesscontrol.mapper.RoleMapper;
import com.dorrerio.accesscontrol.model.Role;
import com.dorrerio.accesscontrol.repository.RoleRepository;
import com.dorrerio.accesscontrol.service.RedissonCacheService;
import com.dorrerio.accesscontrol.service.RoleService;
import com.dorrerio.accesscontrol.service.UserService;
import com.dorrerio.accesscontrol.util.DefaultFeatureLoader;
import com.dorrerio.accesscontrol.util.PermissionProcessor;
import com.dorrerio.accesscontrol.util.ResponseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Role operations over the roles collection, and the permissions a user holds through the roles of
 * its groups. The JSON-returning methods turn database failures into an error response.
 */
public class RoleServiceImpl implements RoleService {

	private static final Logger log = LogManager.getLogger(RoleServiceImpl.class);

	private final RoleRepository roleRepository = new RoleRepository();

	private final RoleMapper roleMapper = new RoleMapper();

	private final UserService userService = new UserServiceImpl();

	private final RedissonCacheService redissonCacheService = new RedissonCacheServiceImpl();

	@Override
	public JSONObject fetchAllRoles(boolean SAASNDEMode, int accountId) {
		try {
			// Without SAASNDEMode, roles from every account are returned.
			List<Document> pipeline = new ArrayList<>();
			// An aggregation with an empty pipeline passes every document through, so this $match
			// stage is the only filter.
			if (SAASNDEMode) {
				pipeline.add(new Document("$match", new Document("accId", accountId)));
			}
			JSONArray results = roleRepository.executeAggregation(pipeline);
			List<RoleUserMappingDTO> roles = roleMapper.mapToRoleUserMappingDTOList(results);
			return ResponseUtil.createSuccessResponse(roles, "Roles fetched successfully");
		} catch (DatabaseOperationException e) {
			log.error("Error while fetching all roles", e);
			return ResponseUtil.createErrorResponse("Failed to fetch roles", e.getMessage());
		}
	}

	@Override
	public JSONObject createRole(RoleDTO roleObj) {
		try {
			// The client form is turned into the model and then into the database form before
			// saving, and the reply carries whatever the repository returns.
			Role role = roleMapper.toModel(roleObj);
			JSONObject roleObject = roleRepository.saveRole(roleMapper.toDatabaseFormat(role));
			return ResponseUtil.createSuccessResponse(roleObject, "Role created successfully");
		} catch (DatabaseOperationException e) {
			log.error("Error while creating a new role", e);
			return ResponseUtil.createErrorResponse("Failed to create role", e.getMessage());
		}
	}

	@Override
	public JSONObject getRoleById(String roleId) {
		try {
			JSONObject roleData = roleRepository.findRoleById(roleId);
			// An unknown id is answered with an error response, not an exception.
			if (roleData == null) {
				return ResponseUtil.createErrorResponse("Role not found", "No role found for the given ID");
			}
			return ResponseUtil.createSuccessResponse(roleMapper.mapToRoleUserMappingDTO(roleData),
					"Role fetched successfully");
		} catch (DatabaseOperationException e) {
			log.error("Error while fetching role by ID: {}", roleId, e);
			return ResponseUtil.createErrorResponse("Failed to fetch role", e.getMessage());
		}
	}

	@Override
	public JSONObject modifyRole(String roleId, RoleDTO roleObj) {
		try {
			// The stored role is read first and passed to toModel with the request, and the merged
			// result is written back under the same id.
			Role existingRole = roleMapper.toObject(roleRepository.findRoleById(roleId));
			Role updatedRole = roleMapper.toModel(roleObj, existingRole);
			JSONObject updatedRoleJson = roleRepository.updateRole(roleId, roleMapper.toDatabaseFormat(updatedRole));
			return ResponseUtil.createSuccessResponse(updatedRoleJson, "Role updated successfully");
		} catch (DatabaseOperationException e) {
			log.error("Error while updating role", e);
			return ResponseUtil.createErrorResponse("Failed to update role", e.getMessage());
		}
	}

	@Override
	public JSONObject removeRole(String roleId) {
		try {
			// The role is deleted before any group is touched, so if the delete throws, no group
			// is changed.
			JSONObject deletedRole = roleRepository.deleteRoleById(roleId);
			// Groups must not keep pointing at the deleted role.
			roleRepository.removeRoleIdFromAllGroupDocuments(roleId);
			return ResponseUtil.createSuccessResponse(deletedRole, "Role deleted successfully");
		} catch (DatabaseOperationException e) {
			log.error("Error while deleting role with ID: {}", roleId, e);
			return ResponseUtil.createErrorResponse("Failed to delete role", e.getMessage());
		}
	}

	@Override
	public JSONObject fetchAllDefaultFeatures() {
		try {
			return ResponseUtil.createSuccessResponse(DefaultFeatureLoader.getDefaultFeatureList(),
					"Default features fetched successfully");
		} catch (Exception e) {
			log.error("Error while fetching default features", e);
			return ResponseUtil.createErrorResponse("Failed to fetch default features", e.getMessage());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean isRoleNameConflict(String roleId, String newName, int accountId) {
		try {
			// For a rename, keeping the role's current name is never a conflict.
			if (roleId != null && !roleId.isEmpty()) {
				Role existingRole = roleMapper.toObject(roleRepository.findRoleById(roleId));
				// For example, renaming role Viewer to Viewer answers false without a name query,
				// while renaming it to Admin goes on to the lookup below.
				if (existingRole.getName().equals(newName)) {
					return false;
				}
			}
			// The lookup is scoped to one account, so the same name may exist in another account.
			JSONObject filterObj = new JSONObject();
			filterObj.put("name", newName);
			filterObj.put("accId", accountId);
			// A non-empty result means a role in the account already has the name: a role named
			// Admin in account 3 makes Admin a conflict there but not in account 4.
			return !roleRepository.findRoleByName(filterObj).isEmpty();
		} catch (DatabaseOperationException e) {
			log.error("Error while checking role name conflict: {}", newName, e);
			return false;
		}
	}

	/**
	 * Sessions are cached under their product key, so the session gives the user whose project
	 * permissions are answered.
	 */
	@Override
	public JSONObject fetchProjectPermissions(String productKey) {
		// A null session, whether the key is unknown or holds an item of another type, ends in an
		// error reply.
		UserSessionDTO session = redissonCacheService.getUserSession(productKey);
		if (session == null) {
			return ResponseUtil.createErrorResponse("Session not found",
					"No active session holds the given product key.");
		}
		return ResponseUtil.createSuccessResponse(fetchUserProjectPermissions(session.getUsername()),
				"Project permissions fetched successfully");
	}

	@Override
	public Map<String, Map<String, Integer>> fetchUserProjectPermissions(String username) {
		// When no roles are found, the processor is given an empty list.
		return PermissionProcessor.buildProjectPermissionMap(getUserRoles(username));
	}

	/**
	 * Answers a JSONObject, so that its toString is JSON.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getAllPermissions(String username, PermissionRequestDTO permissionRequest) {
		List<Role> roles = getUserRoles(username);
		JSONObject permissions = new JSONObject();
		// Names are deduplicated, so two groups that both hold Viewer list it once.
		permissions.put("roles", roles.stream().map(Role::getName).distinct().collect(Collectors.toList()));
		permissions.put("projectPermissions", PermissionProcessor.buildProjectPermissionMap(roles));
		permissions.put("featurePermissions", PermissionProcessor.buildFeaturePermissionMap(roles));
		// With no roles the tier merge is skipped, and an empty map is put instead.
		permissions.put("tierPermissions",
				roles.isEmpty() ? Collections.emptyMap() : PermissionProcessor.buildMergedTierDetailsMap(roles));
		return permissions;
	}

	/**
	 * The roles of all the user's groups; empty when the user holds none.
	 */
	private List<Role> getUserRoles(String username) {
		UserRoleMappingDTO userRoleMapping = userService.getUserRolesByUserName(username);
		// A null mapping from UserService gives an immutable empty list.
		return userRoleMapping == null ? Collections.emptyList() : userRoleMapping.getRoles();
	}
}
