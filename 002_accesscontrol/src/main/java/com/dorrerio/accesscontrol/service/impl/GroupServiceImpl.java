/*
 * Implements GroupService over GroupRepository by building MongoDB aggregation pipelines and
 * filter objects, then mapping the JSON results through GroupMapper and RoleMapper. A group points
 * to its roles through an rIds array, while users point to groups through their own gIds array.
 * Reads therefore join roles with $lookup on rIds and find members by searching users.gIds for the
 * group id. Create, read, update, delete and list calls wrap results in ResponseUtil success or
 * error envelopes. The helper lookups report failure as null, false or an empty list. Name-based
 * lookups always filter on both name and accId.
 */
package com.dorrerio.accesscontrol.service.impl;

import com.dorrerio.accesscontrol.constants.EntityAssociationKeys;
import com.dorrerio.accesscontrol.dto.GroupDTO;
import com.dorrerio.accesscontrol.dto.GroupRoleMappingDTO;
import com.dorrerio.accesscontrol.dto.GroupRoleUserMappingDTO;
import com.dorrerio.accesscontrol.exception.DatabaseOperationException;
import com.dorrerio.accesscontrol.mapper.GroupMapper;
import com.dorrerio.accesscontrol.mapper.RoleMapper;
import com.dorrerio.accesscontrol.model.Group;
import com.dorrerio.accesscontrol.model.Role;
import com.dorrerio.accesscontrol.repository.GroupRepository;
import com.dorrerio.accesscontrol.service.GroupService;
import com.dorrerio.accesscontrol.util.JsonMapper;
import com.dorrerio.accesscontrol.util.ResponseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GroupServiceImpl implements GroupService {
	
	private static final Logger log = LogManager.getLogger(GroupServiceImpl.class);
	
	/**
	 * The repository and both mappers are created directly, so each GroupServiceImpl instance owns
	 * its own copies and nothing is injected.
	 */
	private final GroupRepository groupRepository = new GroupRepository();
	
	private final GroupMapper groupMapper = new GroupMapper();
	
	private final RoleMapper roleMapper = new RoleMapper();
	
	@Override
	public JSONObject fetchAllGroups(boolean SAASNDEMode, int accountId) {

		try {
	        // Each group is joined with its roles through rIds. $project then exposes _id as a
	        // string id and drops _id itself. It also reduces every joined role to id, name, desc,
	        // type and perm, so role features, tiers and projects are not returned here.
	        List<Document> pipeline = Arrays.asList(
	        	    new Document("$lookup", new Document()
	        	        .append("from", "roles")
	        	        .append("localField", "rIds")
	        	        .append("foreignField", "_id")
	        	        .append("as", "roles")
	        	    ),
	        	    new Document("$project", new Document()
	        	        .append("id", new Document("$toString", "$_id"))
	        	        .append("name", 1)
	        	        .append("type", 1)
	        	        .append("desc", 1)
	        	        .append("con", 1)
	        	        .append("mon", 1)
	        	        .append("cby", 1)
	        	        .append("environments", 1)
	        	        .append("_id", 0)
	        	        .append("roles", new Document("$map", new Document()
	        	            .append("input", "$roles")
	        	            .append("as", "role")
	        	            .append("in", new Document()
	        	                .append("id", new Document("$toString", "$$role._id"))
	        	                .append("name", "$$role.name")
	        	                .append("desc", "$$role.desc")
	        	                .append("type", "$$role.type")
	        	                .append("perm", "$$role.perm")
	        	            )
	        	        ))
	        	    )
	        	);
			
			// Add $match at the first position if SAAS NDE mode is true
	        List<Document> updatedPipeline = new ArrayList<>();
	        // Outside SAAS NDE mode no filter is added, and groups of every account are returned.
	        // The $or holds a single clause, so it matches exactly the groups whose accId equals
	        // accountId. Because it runs first, roles are joined only for those groups.
	        if (SAASNDEMode) {
	            Document matchStage = new Document("$match", new Document("$or", Arrays.asList(
	                new Document("accId", accountId)
	            )));
	            updatedPipeline.add(matchStage);
	        }
	        updatedPipeline.addAll(pipeline);
	        
	        JSONArray results = groupRepository.executeAggregation(updatedPipeline);
			List<GroupRoleMappingDTO> groups = groupMapper.mapToGroupRoleMappingDTOList(results);
			
			return ResponseUtil.createSuccessResponse(groups, "Groups fetched successfully");
		}  catch (DatabaseOperationException e) {
			log.error("Error while fetching all groups", e);
			return ResponseUtil.createErrorResponse("Failed to fetch groups", e.getMessage());
		}
	}
	@Override
	public JSONObject getGroupById(String groupId) {
		// Catches every Exception, so the RuntimeException thrown by fetchGroupResponseById
		// becomes an error envelope. Its detail is the wrapper's message "Failed to fetch group",
		// not the message of the underlying cause.
		try {
			GroupRoleUserMappingDTO group = fetchGroupResponseById(groupId);
			return ResponseUtil.createSuccessResponse(group, "Group fetched successfully");
		} catch (Exception e) {
			log.error("Error while fetching group by ID: {}", groupId, e);
			return ResponseUtil.createErrorResponse("Failed to fetch group", e.getMessage());
		} 
	}

	@Override
	public GroupRoleUserMappingDTO fetchGroupResponseById(String groupId) {
		try {
			// new ObjectId throws IllegalArgumentException for a string that is not a 24-digit hex
			// id. Like every failure in this method, it is wrapped in a RuntimeException below.
			ObjectId objectId = new ObjectId(groupId);

			// Members are found from the users side. The second $lookup runs a sub-pipeline over
			// users and keeps those whose gIds array contains this group's _id. Each member is
			// projected to name, email, utype and a string id. Roles are joined and trimmed as in
			// fetchAllGroups.
			List<Document> pipeline = Arrays.asList(
					new Document("$match", new Document("_id", objectId)),
					new Document("$lookup", new Document().append("from", "roles")
							.append("localField", "rIds").append("foreignField", "_id").append("as", "roles")),
					new Document("$lookup",
							new Document()
									.append("from", "users")
									.append("let", new Document("groupId", "$_id"))
									.append("pipeline", Arrays.asList(
											new Document("$match", new Document("$expr", new Document("$in",
													Arrays.asList("$$groupId", "$gIds")))),
											new Document("$project",
													new Document().append("name", 1).append("email", 1)
															.append("utype", 1)
															.append("id", new Document("$toString", "$_id"))
															.append("_id", 0))))
									.append("as", "users")), new Document("$project",
							new Document().append("id", new Document("$toString", "$_id")).append("name", 1)
									.append("type", 1).append("desc", 1).append("con", 1).append("mon", 1)
									.append("cby", 1).append("environments", 1).append("_id", 0).append("roles",
											new Document("$map",
													new Document().append("input", "$roles").append("as", "role")
															.append("in",
																	new Document()
																			.append("id",
																					new Document("$toString",
																							"$$role._id"))
																			.append("name", "$$role.name")
																			.append("desc", "$$role.desc")
																			.append("type", "$$role.type")
																			.append("perm", "$$role.perm"))))
									.append("users", 1)));

			JSONArray results = groupRepository.executeAggregation(pipeline);
			// An unknown id gives an empty result, so get(0) throws IndexOutOfBoundsException. The
			// catch turns that into a RuntimeException; the method never returns null for a
			// missing group.
			JSONObject groupData = (JSONObject) results.get(0);

			return groupMapper.mapToGroupRoleUserMappingDTO(groupData);

		} catch (Exception e) {
			log.error("Error while fetching group by ID: {}", groupId, e);
			throw new RuntimeException("Failed to fetch group", e);
		}
	}
	
	@Override
	public List<Role> getRolesForGroup(String groupId) {
	    try {
	        ObjectId groupObjectId = new ObjectId(groupId);
	        
	        // $unwind emits one document per joined role, and $replaceRoot makes that role the
	        // whole document. Each row is therefore a complete role (features, tiers, projects,
	        // perm, icon and so on) with _id turned into a string id. A group whose rIds is empty
	        // is dropped by $unwind and yields no rows.
	        List<Document> aggregationPipeline = Arrays.asList(
	            new Document("$match", new Document("_id", groupObjectId)),
	            new Document("$lookup", new Document()
	                .append("from", "roles")
	                .append("localField", "rIds")
	                .append("foreignField", "_id")
	                .append("as", "roles")),
	            new Document("$unwind", "$roles"),
	            new Document("$replaceRoot", new Document("newRoot", "$roles")),
	            new Document("$project", new Document()
	                .append("_id", 0)
	                .append("id", new Document("$toString", "$_id"))
	                .append("features", 1)
	                .append("tiers", 1)
	                .append("con", 1)
	                .append("projects", 1)
	                .append("perm", 1)
	                .append("name", 1)
	                .append("icon", 1)
	                .append("cby", 1)
	                .append("type", 1)
	                .append("mon", 1)
	                .append("desc", 1))
	        );

	        JSONArray roleResults = groupRepository.executeAggregation(aggregationPipeline);
	        
	        // No rows, from an unknown id or a group without roles, gives null rather than an
	        // empty list; getAllRolesByGroupNames checks for that null.
	        if (roleResults == null || roleResults.isEmpty()) {
	            return null;
	        }
	        
	        return roleMapper.toList(roleResults);
	        
	    } catch (Exception exception) {
	        log.error("Failed to fetch roles for group ID: {}", groupId, exception);
	        return null;
	    }
	}

	
	@Override
	public JSONObject createGroup(GroupDTO groupObj) {
        try {
            // Map GroupDTO to Group model
            Group group = groupMapper.toModel(groupObj);

            // Transform the group object to database format (if necessary)
            JSONObject groupObject = groupRepository.saveGroup(groupMapper.toDatabaseFormat(group));
            // Manage association if rIds exist
            if (groupObj.getrIds() != null && !groupObj.getrIds().isEmpty()) {
                // The association is written only after saveGroup returns, because it needs the
                // new _id, read here from the saved JSON as a String. If this step throws
                // DatabaseOperationException, an error envelope is returned even though saveGroup
                // already ran.
                groupRepository.manageAssociation((String) groupObject.get("_id"), EntityAssociationKeys.GROUP_ROLE_IDS, groupObj.getrIds());
            }
            return ResponseUtil.createSuccessResponse(groupObject, "Group created successfully");
        } catch (DatabaseOperationException e) {
            log.error("Error while creating a new group", e);
            return ResponseUtil.createErrorResponse("Failed to create group", e.getMessage());
        }
    }

	@Override
	public JSONObject modifyGroup(String id, GroupDTO groupObj) {
		try {
			
			// Fetch and map the existing data to Group
			Group existingGroup = groupMapper.toObject(groupRepository.findGroupById(id));
	        
	        // Map incoming updates onto the existing group
	        Group updatedGroup = groupMapper.toModel(groupObj, existingGroup);

	        // Persist updates
	        JSONObject updatedGroupJson = groupRepository.updateGroup(id, groupMapper.toDatabaseFormat(updatedGroup));
			
	     // Manage association if rIds exist
            if (groupObj.getrIds() != null && !groupObj.getrIds().isEmpty()) {
                // Null or empty rIds skip manageAssociation completely.
                groupRepository.manageAssociation(id, EntityAssociationKeys.GROUP_ROLE_IDS, groupObj.getrIds());
            }

	        return ResponseUtil.createSuccessResponse(updatedGroupJson, "Group updated successfully");
		} catch (DatabaseOperationException e) {
			log.error("Error while updating group", e);
			return ResponseUtil.createErrorResponse("Failed to update group", e.getMessage());
		}
	}

	@Override
	public JSONObject removeGroup(String id) {
		try {
			// A malformed or unknown id makes fetchGroupResponseById throw RuntimeException, which
			// the DatabaseOperationException catch below does not handle, so the exception leaves
			// this method.
			GroupRoleUserMappingDTO groupResponse = fetchGroupResponseById(id);
			// Deletion is refused while any user's gIds still contains this group, since the users
			// list is built from that field. The same text is sent as both message and detail.
			if (!groupResponse.getUsers().isEmpty()) {
			return ResponseUtil.createErrorResponse("Group has associated users. Remove users before deleting the group.", "Group has associated users. Remove users before deleting the group.");
			}
			
			JSONObject deletedGroup = groupRepository.deleteGroupById(id);
			return ResponseUtil.createSuccessResponse(deletedGroup, "Group deleted successfully");
		} catch (DatabaseOperationException e) {
			log.error("Error while deleting group with ID: {}", id, e);
			return ResponseUtil.createErrorResponse("Failed to delete group", e.getMessage());
		}
	}

	@Override
	public boolean isGroupNameConflict(String groupId, String newName, int accountId) {
		try {
			// Fetch the existing group by ID
	        if (groupId != null && !groupId.isEmpty()) {
				Group existingGroup = groupMapper.toObject(groupRepository.findGroupById(groupId));
		        // Keeping a group's current name is not a conflict. Without this check, the group
		        // would find itself in the name search below. Example: saving group A, named
		        // "ops", as "ops" again returns false. A new group with a null or empty groupId
		        // named "ops" returns true when "ops" already exists in that account.
		        if (existingGroup.getName().equals(newName)) {
		            // Same name as the existing group, no conflict
		            return false;
		        }
	        }
	        // Check for other groups with the same name
	        JSONObject filterObj = new JSONObject();
	        filterObj.put("name", newName);
	        // The search is scoped to accountId, so the same name in another account is not a
	        // conflict.
	        filterObj.put("accId", accountId);
	        
			JSONArray result = groupRepository.findGroupByName(filterObj);
			return !result.isEmpty();
		} catch (DatabaseOperationException e) {
			log.error("Error while checking group name conflict: {}", newName, e);
			// On a database error the method returns false, the same answer as no conflict.
			return false;
		}
	}

	@Override
	public List<Role> getAllRolesByGroupNames(Set<String> groupNames, int accountId) {	
	    List<Role> allRoles = new ArrayList<>();
		// Names are matched within the user's account, where a group name is unique. A failure
		// for one name is logged and skipped, so the remaining names still resolve. Roles shared
		// by several groups are appended once per group.
		for (String groupName : groupNames) {
			try {
				JSONObject groupFilter = new JSONObject();
	            groupFilter.put("name", groupName);
	            groupFilter.put("accId", accountId);
	            JSONArray groupResponse = groupRepository.findGroupByName(groupFilter);

	            if (groupResponse == null || groupResponse.isEmpty()) {
	                log.info("No group found with name: {}", groupName);
	                continue;
	            }

	            JSONObject groupObject = (JSONObject)groupResponse.get(0);
	            // The repository returns _id as a map holding the hex string under "$oid". That
	            // string is taken out here and passed to getRolesForGroup, which parses it back
	            // into an ObjectId.
	            Map<String, Object> idField = (Map<String, Object>)groupObject.get("_id");
	            String groupId = (String)idField.get("$oid"); 

	            List<Role> groupRoles = getRolesForGroup(groupId);
	            if (groupRoles != null) {
	                allRoles.addAll(groupRoles);
	            }
			} catch (Exception e) {
	            log.error("Error while fetching roles for group '{}' in LDAP: {}", groupName, e.getMessage(), e);
	        }
		}
		// An empty groupNames set, or names that match no group, give an empty list, never null.
		return allRoles;
	}
	
	@Override
	public Set<String> extractLDAPUserGroupNames(List<String> ldapGroupEntries, String username) {
	    Set<String> uniqueGroupNames = new HashSet<>();

	    for (String ldapEntry : ldapGroupEntries) {
	        // Only the text before the first "@@" is kept, trimmed; username is used only in the
	        // log message. Example: "admins @@extra" yields "admins", and an entry without "@@" is
	        // kept whole. Duplicates collapse in the set.
	        String[] groupData = ldapEntry.split("@@");

	        // String.split drops trailing empty strings, so only an entry made entirely of
	        // separators, such as "@@", gives an empty array and reaches the log. An empty entry
	        // gives one empty element, so "" is added to the set.
	        if (groupData.length > 0) {
	            uniqueGroupNames.add(groupData[0].trim());
	        } else {
	            log.error("Malformed LDAP group entry for user '{}': {}", username, ldapEntry);
	        }
	    }
	    return uniqueGroupNames;
	}

	@Override
	public boolean addOrUpdateGroupEnvironments(String groupName, List<String> newEnvironments, int accountId) {
	    try {
	        // Fetch group by name
	    	JSONObject filterCriteria = new JSONObject();
	        filterCriteria.put("name", groupName);
	        // The group is matched by name within its account, where the name is unique.
	        filterCriteria.put("accId", accountId);
	        JSONArray groupData = groupRepository.findGroupByName(filterCriteria);

	        if (groupData == null || groupData.isEmpty()) {
	            return false; // Group not found
	        }

	        JSONObject groupDetails = (JSONObject) groupData.get(0);
	        String groupId = (String) ((Map<String, Object>) groupDetails.get("_id")).get("$oid");

	        // Map JSON to Group object and get existing environments
	        Group groupObject = groupMapper.toObject(groupDetails);
	        List<String> existingEnvironments = groupObject.getEnvironments();

	        // A group without environments starts from an empty list. New values are appended as
	        // they come, with no duplicate check: adding ["dev"] to ["dev","qa"] stores
	        // ["dev","qa","dev"].
	        if (existingEnvironments == null) {
	            existingEnvironments = new ArrayList<>();
	        }

	        // Append and update
	        existingEnvironments.addAll(newEnvironments);
	        JSONObject updatePayload = new JSONObject();
	        updatePayload.put("environments", existingEnvironments);
	        // Only the environments field is sent to updateGroup, serialized to JSON. modifyGroup,
	        // by contrast, sends the whole group in database format.
	        groupRepository.updateGroup(groupId, JsonMapper.serializeObjectToJson(updatePayload));

	        return true;
	    } catch (Exception e) {
	        // Any exception, including a null newEnvironments reaching addAll, is logged without
	        // its stack trace and returns false, the same result as a group that was not found.
	        log.error("Failed to update environments for group '{}': {}", groupName, e.getMessage());
	        return false;
	    }
	}

}
