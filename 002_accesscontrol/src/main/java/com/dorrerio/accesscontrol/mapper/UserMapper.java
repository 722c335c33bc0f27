package com.dorrerio.accesscontrol.mapper;

import com.dorrerio.accesscontrol.dto.UserDTO;
import com.dorrerio.accesscontrol.dto.UserGroupMappingDTO;
import com.dorrerio.accesscontrol.dto.UserRoleMappingDTO;
import com.dorrerio.accesscontrol.model.User;
import com.dorrerio.accesscontrol.util.AsymmetricEncryption;
import com.dorrerio.accesscontrol.util.JsonMapper;
import com.dorrerio.accesscontrol.util.PasswordEncryption;
import com.dorrerio.accesscontrol.util.TokenKeyManager;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UserMapper implements ModelMapper<UserDTO, User> {

	private static final Logger logger = LogManager.getLogger(UserMapper.class);

	/**
	 * Maps UserDTO to User entity.
	 */
	public User toModel(UserDTO dto, User existingModel, boolean fetch) {
		// Use existing model if provided, otherwise create a new one
		User targetUser = (existingModel != null) ? existingModel : new User();

		// Any exception during mapping, including key loading or decryption, is logged and thrown
		// on to the caller, so no partly mapped or empty User is stored.
		try {
			// Map common fields
			if (dto.getName() != null) {
				targetUser.setName(dto.getName());
			}
			if (dto.getEmail() != null) {
				targetUser.setEmail(dto.getEmail());
			}
			if (dto.getPwh() != null) {
				// With fetch true, pwh is copied as stored. With fetch false, it is treated as
				// text encrypted under the key from
				// TokenKeyManager.getEncryptionKey(TokenKeyManager.PRIVATE_KEY), and only its hash is
				// kept.
				if (fetch) {
					targetUser.setPwh(dto.getPwh());
				} else {
					// Decrypt the password
					String privateKeyString = TokenKeyManager.getEncryptionKey(TokenKeyManager.PRIVATE_KEY);
					AsymmetricEncryption asymmetricEncryption = new AsymmetricEncryption();
					PrivateKey privateKey = asymmetricEncryption.getPrivateKeyByStringKey(privateKeyString);
					// If decryption fails, control jumps to the catch, which fails the mapping.
					String decryptedPassword = asymmetricEncryption.decryptText(dto.getPwh(), privateKey);

					// Hash the decrypted password using PasswordEncryption
					PasswordEncryption passwordEncryption = new PasswordEncryption(decryptedPassword);
					String hashedPassword = passwordEncryption.getHashedPassword(null);

					// Set the hashed password
					targetUser.setPwh(hashedPassword);
				}

			}
			if (dto.getDn() != null) {
				targetUser.setDn(dto.getDn());
			}
			if (dto.getMob() != null) {
				targetUser.setMob(dto.getMob());
			}
			if (dto.getUtype() != null) {
				targetUser.setUtype(dto.getUtype());
			}
			if (dto.getCon() != null) {
				targetUser.setCon(dto.getCon());
			}
			if (dto.getMon() != null) {
				targetUser.setMon(dto.getMon());
			}
			if (dto.getCby() != null) {
				targetUser.setCby(dto.getCby());
			}
			// 0 is read as unset, so an accId of 0 is never copied.
			if (dto.getAccId() != 0) {
				targetUser.setAccId(dto.getAccId());
			}

			// Initially there are no group IDs
			targetUser.setgIds(new ArrayList<String>());
			// gIds and id are reset on every successful call, including merges into an existing
			// user.
			targetUser.setId(null);
		} catch (Exception e) {
			logger.error("Error while converting UserDTO to User model", e);
			e.printStackTrace();
			throw new IllegalArgumentException("Error while converting UserDTO to User model", e);
		}
		return targetUser;
	}

	@Override
	public User toModel(UserDTO userDTO, User existingUser) {
		// This interface form always takes the decrypt-and-hash path for pwh, so it must not
		// receive an already stored hash.
		return this.toModel(userDTO, existingUser, false);
	}

	/**
	 * Converts a User model object to its string representation for database
	 * storage.
	 */
	@Override
	public String toDatabaseFormat(User model) {
		// Serialize the User object to a JSON string
		return JsonMapper.serializeObjectToJson(model);
	}

	/**
	 * Converts a JSONArray to a List of User objects.
	 */
	@Override
	public List<User> toList(JSONArray jsonArray) {
		return JsonMapper.convertJsonArrayToList(jsonArray, User.class);
	}

	/**
	 * Converts a JSONObject to a User object.
	 */
	@Override
	public User toObject(JSONObject jsonObject) {
		return JsonMapper.convertJsonToObject(jsonObject.toJSONString(), User.class);
	}

	/**
	 * Converts a JSONArray to a List of UserGroupMappingDTO objects.
	 */
	public List<UserGroupMappingDTO> mapToUserGroupMappingDTOList(JSONArray jsonArray) {
		return JsonMapper.convertJsonArrayToList(jsonArray, UserGroupMappingDTO.class);
	}

	/**
	 * Converts a JSONObject to a UserGroupMappingDTO object.
	 */
	public UserGroupMappingDTO mapToUserGroupMappingDTO(JSONObject jsonObject) {
		return JsonMapper.convertJsonToObject(jsonObject.toJSONString(), UserGroupMappingDTO.class);
	}

	/**
	 * Converts a JSONObject to a UserRoleMappingDTO object.
	 */
	public UserRoleMappingDTO mapToUserRoleMappingDTO(JSONObject jsonObject) {
		return JsonMapper.convertJsonToObject(jsonObject.toJSONString(), UserRoleMappingDTO.class);
	}

	/**
	 * Converts a JSONArray to a List of UserRoleMappingDTO objects.
	 */
	public List<UserRoleMappingDTO> mapToUserRoleMappingDTOList(JSONArray jsonArray) {
		return JsonMapper.convertJsonArrayToList(jsonArray, UserRoleMappingDTO.class);
	}
}
