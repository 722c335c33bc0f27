package com.dorrerio.accesscontrol.mapper;

import com.dorrerio.accesscontrol.dto.RoleDTO;
import com.dorrerio.accesscontrol.dto.RoleUserMappingDTO;
import com.dorrerio.accesscontrol.model.Role;
import com.dorrerio.accesscontrol.util.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RoleMapper implements ModelMapper<RoleDTO, Role> {

	@Override
	public Role toModel(RoleDTO roleDTO, Role existingRole) {
		// Merge rule: non-null DTO fields overwrite the existing role, and null ones leave it
		// untouched.
		Role targetRole = (existingRole != null) ? existingRole : new Role();
		// Map fields from DTO to Model
		if (roleDTO.getName() != null) {
			targetRole.setName(roleDTO.getName());
		}
		if (roleDTO.getDesc() != null) {
			targetRole.setDesc(roleDTO.getDesc());
		}
		if (roleDTO.getType() != null) {
			targetRole.setType(roleDTO.getType());
		}
		if (roleDTO.getPerm() != null) {
			targetRole.setPerm(roleDTO.getPerm());
		}
		if (roleDTO.getCon() != null) {
			targetRole.setCon(roleDTO.getCon());
		}
		if (roleDTO.getMon() != null) {
			targetRole.setMon(roleDTO.getMon());
		}
		if (roleDTO.getCby() != null) {
			targetRole.setCby(roleDTO.getCby());
		}
		if (roleDTO.getIcon() != null) {
			targetRole.setIcon(roleDTO.getIcon());
		}
		// 0 is read as unset, so an accId of 0 is never copied.
		if (roleDTO.getAccId() != 0) {
			targetRole.setAccId(roleDTO.getAccId());
		}

		// Map project IDs (if provided)
		targetRole.setProjects(roleDTO.getProjects() != null ? roleDTO.getProjects() : new ArrayList<>());

		// Map feature IDs (if provided)
		targetRole.setFeatures(roleDTO.getFeatures() != null ? roleDTO.getFeatures() : new ArrayList<>());

		// Map tiers (if provided)
		targetRole.setTiers(roleDTO.getTiers());
		// Projects and features above are always replaced, with null becoming an empty list. Tiers
		// is replaced with null when the DTO has none. The id is then cleared, even on a merge.
		targetRole.setId(null);
		return targetRole;
	}

	public Role toModel(RoleDTO roleDTO) {
		// Passing null makes this form always build a new Role.
		return this.toModel(roleDTO, null);
	}

	@Override
	public String toDatabaseFormat(Role model) {
		// Serialize the Role object to a JSON string
		return JsonMapper.serializeObjectToJson(model);
	}

	@Override
	public List<Role> toList(JSONArray jsonArray) {
		// Convert JSONArray to a List of Role objects
		return JsonMapper.convertJsonArrayToList(jsonArray, Role.class);
	}

	@Override
	public Role toObject(JSONObject jsonObject) {
		// Convert JSONObject to a Role object
		return JsonMapper.convertJsonToObject(jsonObject.toJSONString(), Role.class);
	}

	/**
	 * Maps a JSONObject to a RoleUserMappingDTO.
	 *
	 * @param jsonObject the JSONObject containing the mapping data.
	 * @return the RoleUserMappingDTO object.
	 */
	public RoleUserMappingDTO mapToRoleUserMappingDTO(JSONObject jsonObject) {
		return JsonMapper.convertJsonToObject(jsonObject.toJSONString(), RoleUserMappingDTO.class);
	}

	/**
	 * Maps a JSONArray to a List of RoleUserMappingDTO.
	 *
	 * @param jsonArray the JSONArray containing the list of mapping data.
	 * @return the List of RoleUserMappingDTO objects.
	 */
	public List<RoleUserMappingDTO> mapToRoleUserMappingDTOList(JSONArray jsonArray) {
		return JsonMapper.convertJsonArrayToList(jsonArray, RoleUserMappingDTO.class);
	}
}
