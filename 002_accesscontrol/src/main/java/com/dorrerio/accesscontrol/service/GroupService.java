/*
 * Declares the group operations. It covers listing groups, optionally limited to one account, and
 * create, read, update and delete calls that return JSONObject responses. It also has a
 * name-conflict check and lookups that turn LDAP group entries into group names, turn group names
 * into roles, and append environments to a named group.
 */
package com.dorrerio.accesscontrol.service;

import com.dorrerio.accesscontrol.dto.GroupDTO;
import com.dorrerio.accesscontrol.dto.GroupRoleUserMappingDTO;
import com.dorrerio.accesscontrol.model.Role;

import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;

public interface GroupService {
	
	JSONObject fetchAllGroups(boolean SAASNDEMode, int accountId);
	
	JSONObject createGroup(GroupDTO groupObj);
	
	JSONObject getGroupById(String groupId);
	
	GroupRoleUserMappingDTO fetchGroupResponseById(String id);
	
	JSONObject modifyGroup(String groupId, GroupDTO groupDetails);
	
	JSONObject removeGroup(String groupId);

	boolean isGroupNameConflict(String groupId, String groupName, int accountId);

	List<Role> getRolesForGroup(String groupId);

	Set<String> extractLDAPUserGroupNames(List<String> ldapGroupEntries, String username);

	List<Role> getAllRolesByGroupNames(Set<String> groupNames, int accountId);

	boolean addOrUpdateGroupEnvironments(String groupName, List<String> environments, int accountId);

}
