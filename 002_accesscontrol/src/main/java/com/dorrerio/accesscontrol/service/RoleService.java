/*
 * Declares role management: listing roles (optionally limited to one account), creating, reading,
 * updating and deleting them, checking name conflicts, and reading default features and project
 * permissions. Per-user permission lookups return plain maps rather than JSONObject responses.
 */
package com.dorrerio.accesscontrol.service;

import com.dorrerio.accesscontrol.dto.PermissionRequestDTO;
import com.dorrerio.accesscontrol.dto.RoleDTO;

import java.util.Map;

import org.json.simple.JSONObject;

public interface RoleService {
	
	JSONObject fetchAllRoles(boolean SAASNDEMode, int accountId);

	JSONObject createRole(RoleDTO roleObj);

	JSONObject getRoleById(String roleId);

	JSONObject modifyRole(String roleId, RoleDTO body);

	JSONObject removeRole(String roleId);

	JSONObject fetchAllDefaultFeatures();

	boolean isRoleNameConflict(String roleId, String newName, int accountId);

	JSONObject fetchProjectPermissions(String productKey);

	Map<String, Map<String, Integer>> fetchUserProjectPermissions(String username);

	Map<String, Object> getAllPermissions(String username, PermissionRequestDTO permissionRequest);
}
