package com.dorrerio.accesscontrol.mapper;

import com.dorrerio.accesscontrol.dto.GroupDTO;
import com.dorrerio.accesscontrol.dto.GroupRoleMappingDTO;
import com.dorrerio.accesscontrol.dto.GroupRoleUserMappingDTO;
import com.dorrerio.accesscontrol.model.Group;
import com.dorrerio.accesscontrol.util.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GroupMapper implements ModelMapper<GroupDTO, Group> {

	@Override
	public Group toModel(GroupDTO groupDTO, Group existingGroup) {
		// Merge rule: only non-null DTO fields overwrite the existing group, and the rest keep
		// their current values.
		Group targetGroup = (existingGroup != null) ? existingGroup : new Group();

		// Map fields from DTO to Model
		if (groupDTO.getName() != null) {
			targetGroup.setName(groupDTO.getName());
		}
		if (groupDTO.getDesc() != null) {
			targetGroup.setDesc(groupDTO.getDesc());
		}
		if (groupDTO.getType() != null) {
			targetGroup.setType(groupDTO.getType());
		}
		if (groupDTO.getCon() != null) {
			targetGroup.setCon(groupDTO.getCon());
		}
		if (groupDTO.getMon() != null) {
			targetGroup.setMon(groupDTO.getMon());
		}
		if (groupDTO.getCby() != null) {
			targetGroup.setCby(groupDTO.getCby());
		}
		// accId is an int, so 0 counts as not supplied and an explicit 0 is never written.
		if (groupDTO.getAccId() != 0) {
			targetGroup.setAccId(groupDTO.getAccId());
		}

		// Map environment IDs (if provided)
		if (groupDTO.getEnvironments() != null) {
			// Unlike the scalar fields, environments are always replaced. A null list clears them
			// to empty instead of keeping the old ones.
			targetGroup.setEnvironments(groupDTO.getEnvironments());
		} else {
			targetGroup.setEnvironments(new ArrayList<>()); // Default to an empty list
		}

		// initially there is no rIds
		targetGroup.setrIds(new ArrayList<String>());
		// rIds and the id are reset on every call, even when merging into an existing group. The
		// returned group never carries over an id.
		targetGroup.setId(null);
		return targetGroup;
	}

	public Group toModel(GroupDTO groupDTO) {
		// Passing null makes this form always build a new Group.
		return this.toModel(groupDTO, null);
	}

	@Override
	public String toDatabaseFormat(Group group) {
		// Serialize the Group object to a JSON string
		return JsonMapper.serializeObjectToJson(group);
	}

	/**
	 * Converts a JSONArray to a List of Group objects.
	 */
	@Override
	public List<Group> toList(JSONArray groupJsonArray) {
		return JsonMapper.convertJsonArrayToList(groupJsonArray, Group.class);
	}

	/**
	 * Converts a JSONObject to a Group object.
	 */
	@Override
	public Group toObject(JSONObject groupJson) {
		return JsonMapper.convertJsonToObject(groupJson.toJSONString(), Group.class);
	}

	/**
	 * Converts a JSONArray to a List of GroupRoleMappingDTO objects.
	 */
	public List<GroupRoleMappingDTO> mapToGroupRoleMappingDTOList(JSONArray groupRoleMappingJsonArray) {
		return JsonMapper.convertJsonArrayToList(groupRoleMappingJsonArray, GroupRoleMappingDTO.class);
	}

	/**
	 * Converts a JSONObject to a GroupRoleMappingDTO object.
	 */
	public GroupRoleMappingDTO mapToGroupRoleMappingDTO(JSONObject groupRoleMappingJson) {
		return JsonMapper.convertJsonToObject(groupRoleMappingJson.toJSONString(), GroupRoleMappingDTO.class);
	}

	public GroupRoleUserMappingDTO mapToGroupRoleUserMappingDTO(JSONObject groupRoleMappingJson) {
		return JsonMapper.convertJsonToObject(groupRoleMappingJson.toJSONString(),GroupRoleUserMappingDTO.class);
	}
}
