/*
 * Declares user management and identity lookups. Create, read, update, delete, listing and
 * password-change calls return JSONObject responses. Lookups by user name return plain values:
 * roles, role names, permissions, groups and environments. The interface also covers password
 * hashing and native-password matching, a name-conflict check, the highest system-role permission
 * of a role list, and removal of user, group and role data for an account.
 */
package com.dorrerio.accesscontrol.service;

import com.dorrerio.accesscontrol.dto.DefaultFeatureDTO;
import com.dorrerio.accesscontrol.dto.PasswordChangeDTO;
import com.dorrerio.accesscontrol.dto.UserDTO;
import com.dorrerio.accesscontrol.dto.UserRoleMappingDTO;
import com.dorrerio.accesscontrol.model.Group;
import com.dorrerio.accesscontrol.model.Role;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public interface UserService {
	
	JSONObject fetchAllUsers(boolean SAASNDEMode, int accountId);

	JSONObject createUser(UserDTO userObj, boolean isHashedPassword);

	JSONObject getUserById(String userId);

	JSONObject modifyUser(String userId, UserDTO userObj);

	JSONObject removeUser(String userId);

	JSONObject updatePassword(PasswordChangeDTO passwordChangeDTO);

	String hashPassword(String password);
	
	boolean isUserNameConflict(String userId, String newName);

	UserRoleMappingDTO getUserRolesByUserName(String userName);

	List<String> getRolePermissionsByUserName(String userName);

	int getHighestSystemRolePermission(List<Role> roles);

	List<DefaultFeatureDTO.Feature> getDefaultFeaturesWithSubFeatures();

	List<String> getRoleNameListByUserName(String userName);

	Map<String, Object> fetchMergedTierDetails(String name);

	JSONObject fetchLoggedInUsers();

	boolean isNativeUserPasswordMatching(UserRoleMappingDTO userRoleMap, String password);

	JSONObject retrieveUserProfileAndRoles(String name);

	boolean deleteUserGroupRoleDataByAccountId(int accountId);

	List<Group> getGroupsForUser(String name, int accountId);

	List<String> fetchUserEnvironments(String name, int accountId);
	
	Map<String, String> getEntraToken();
}
