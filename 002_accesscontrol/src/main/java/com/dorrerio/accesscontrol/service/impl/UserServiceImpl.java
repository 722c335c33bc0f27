/*
 * Serves user accounts kept in a MongoDB "users" collection: listing, lookup, creation, update and
 * deletion, plus the groups, roles, permissions, tiers and environments a user reaches through
 * group membership. Most reads build aggregation pipelines that join users to "groups" through
 * gIds and then to "roles" through each group's rIds, run them via the user repository, and map
 * the JSON results into DTOs or ResponseUtil response objects. The role pipeline feeds
 * getUserRolesByUserName, which in turn backs the permission, role-name, tier and password-check
 * methods. Password changes decrypt RSA-style ciphertext with a private key, verify the old
 * password against the stored hash, then store a new hash. Most methods catch their exceptions and
 * return an error response, null, false or an empty collection instead of throwing.
 */
package com.dorrerio.accesscontrol.service.impl;

import com.dorrerio.accesscontrol.constants.EntityAssociationKeys;
import com.dorrerio.accesscontrol.constants.RoleConstants;
import com.dorrerio.accesscontrol.constants.UserConstants;
import com.dorrerio.accesscontrol.dto.AzureTokenDto;
import com.dorrerio.accesscontrol.dto.DefaultFeatureDTO;
import com.dorrerio.accesscontrol.dto.PasswordChangeDTO;
import com.dorrerio.accesscontrol.dto.UserDTO;
import com.dorrerio.accesscontrol.dto.UserGroupMappingDTO;
import com.dorrerio.accesscontrol.dto.UserRoleMappingDTO;
import com.dorrerio.accesscontrol.dto.UserSessionDTO;
import com.dorrerio.accesscontrol.exception.DatabaseOperationException;
import com.dorrerio.accesscontrol.mapper.GroupMapper;
import com.dorrerio.accesscontrol.mapper.UserMapper;
import com.dorrerio.accesscontrol.model.Group;
import com.dorrerio.accesscontrol.model.Role;
import com.dorrerio.accesscontrol.model.User;
import com.dorrerio.accesscontrol.repository.GroupRepository;
import com.dorrerio.accesscontrol.repository.RoleRepository;
import com.dorrerio.accesscontrol.repository.UserRepository;
import com.dorrerio.accesscontrol.service.RedissonCacheService;
import com.dorrerio.accesscontrol.service.UserService;
import com.dorrerio.accesscontrol.util.AsymmetricEncryption;
import com.dorrerio.accesscontrol.util.AzureTokenGenerator;
import com.dorrerio.accesscontrol.util.DefaultFeatureLoader;
import com.dorrerio.accesscontrol.util.JsonMapper;
import com.dorrerio.accesscontrol.util.PasswordEncryption;
import com.dorrerio.accesscontrol.util.PermissionProcessor;
import com.dorrerio.accesscontrol.util.ResponseUtil;
import com.dorrerio.accesscontrol.util.SystemRoleProcessor;
import com.dorrerio.accesscontrol.util.TokenKeyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import net.iharder.Base64;

public class UserServiceImpl implements UserService {

  /**
   * Each instance builds its own repositories and mappers in the constructor, so these fields are
   * set once and never reassigned.
   */
  private static final Logger log = LogManager.getLogger(UserServiceImpl.class);
  private final UserRepository userRepository;
  private final GroupRepository groupRepository;
  private final RoleRepository roleRepository;
  private final UserMapper userMapper;
  private final GroupMapper groupMapper;

  public UserServiceImpl() {
    this.userRepository = new UserRepository();
    this.groupRepository = new GroupRepository();
    this.roleRepository = new RoleRepository();
    this.userMapper = new UserMapper();
    this.groupMapper = new GroupMapper();
  }

  @Override
  public JSONObject fetchAllUsers(boolean SAASNDEMode, int accountId) {

    // Only DatabaseOperationException is caught here; any other runtime exception from the
    // pipeline or mapper propagates to the caller.
    try {
      // Define the aggregation pipeline
      List<Document> pipeline = Arrays.asList(new Document("$lookup", new Document()
          .append("from", "groups")
          .append("localField", "gIds")
          .append("foreignField", "_id")
          .append("as", "groups")),
          new Document("$project", new Document()
              .append("id", new Document("$toString", "$_id")) // Include string version of _id
              .append("name", 1) // Include other fields as needed
              .append("email", 1)
              .append("dn", 1)
              .append("mob", 1)
              .append("utype", 1)
              .append("con", 1)
              .append("mon", 1)
              .append("cby", 1)
              .append("_id", 0) // Exclude the original _id field
              .append("groups",
                  new Document("$map", new Document()
                      .append("input", "$groups")
                      .append("as", "group")
                      .append("in", new Document()
                          .append("id", new Document("$toString", "$$group._id")) // Convert group _id to string
                          .append("name", "$$group.name")
                          .append("type", "$$group.type")
                          .append("desc", "$$group.desc")))))

      );

      // The optional $match is put ahead of the shared stages so the account filter runs before
      // the join. With SAASNDEMode true and accountId 7 the pipeline becomes [$match
      // {$or:[{accId:7}]}, $lookup, $project]; with it false, users of every account are returned.
      List<Document> updatedPipeline = new ArrayList<>();
      // Add the $match stage conditionally if SAASNDEMode is true
      if(SAASNDEMode) {
        // The $or holds a single condition, so it matches exactly the documents with accId equal
        // to accountId.
        Document matchStage = new Document("$match", new Document("$or",
            Arrays.asList(new Document("accId", accountId))));
        updatedPipeline.add(matchStage);
      }
      updatedPipeline.addAll(pipeline);

      // Execute the aggregation pipeline
      JSONArray results = userRepository.executeAggregation(updatedPipeline);

      // Map the JSONArray to List<UserGroupMappingDTO>
      List<UserGroupMappingDTO> users = userMapper.mapToUserGroupMappingDTOList(results)
          .stream()
          .filter(user -> !UserConstants.INTERNAL_USER.equals(user.getName())) // Exclude users with the name "nsrepo.dorrerio"
          .collect(Collectors.toList());
      // Return the user data
      return ResponseUtil.createSuccessResponse(users, "Users fetched successfully");

    } catch (DatabaseOperationException e) {
      log.error("Error while fetching all users", e);
      return ResponseUtil.createErrorResponse("Failed to fetch users", e.getMessage());
    }
  }

  /**
   * Returns an error response instead of throwing in every failure case: a malformed id, no
   * matching document, or any other exception.
   */
  @Override
  public JSONObject getUserById(String id) {
    try {
      // Validate and convert id to ObjectId
      ObjectId objectId = new ObjectId(id);

      // Define the aggregation pipeline
      List<Document> pipeline = Arrays.asList(
          // Stage 1: Match user by id
          new Document("$match", new Document("_id", objectId)),

          // Stage 2: Lookup groups collection based on gIds
          new Document("$lookup", new Document()
              .append("from", "groups") // The collection to join
              .append("localField", "gIds") // Field in users
              .append("foreignField", "_id") // Field in groups
              .append("as", "groups")),

          // Stage 3: Project to shape the output structure
          new Document("$project", new Document()
              .append("id", new Document("$toString", "$_id")) // Include string version of _id
              .append("name", 1) // Include other fields as needed
              .append("email", 1)
              .append("dn", 1)
              .append("mob", 1)
              .append("utype", 1)
              .append("con", 1)
              .append("mon", 1)
              .append("cby", 1)
              .append("_id", 0) // Exclude the original _id field
              .append("groups",
                  new Document("$map", new Document()
                      .append("input", "$groups")
                      .append("as", "group")
                      .append("in", new Document()
                          .append("id", new Document("$toString", "$$group._id")) // Convert group _id to string
                          .append("name", "$$group.name")
                          .append("type", "$$group.type")
                          .append("desc", "$$group.desc")))))

      );

      // Execute the aggregation pipeline
      JSONArray results = userRepository.executeAggregation(pipeline);

      // An id that parses as an ObjectId but matches no document lands here, while a string such
      // as "abc" fails earlier in the ObjectId constructor and reaches the
      // IllegalArgumentException handler.
      if (results.isEmpty()) {
        return ResponseUtil.createErrorResponse("User not found", "No user found for the given ID");
      }

      // _id is unique, so at most one document can match and only the first element is read.
      JSONObject userData = (JSONObject) results.get(0);
      // Map the first result to UserGroupMappingDTO
      UserGroupMappingDTO user = userMapper.mapToUserGroupMappingDTO(userData);
      return ResponseUtil.createSuccessResponse(user, "User fetched successfully");
    } catch (IllegalArgumentException e) {
      // Handle invalid ObjectId format
      log.error("Invalid user ID: {}", id, e);
      return ResponseUtil.createErrorResponse("Invalid ID", "The provided user ID is invalid");
    } catch (Exception e) {
      // Handle any other exceptions
      log.error("Error while fetching user by ID: {}", id, e);
      return ResponseUtil.createErrorResponse("Failed to fetch user", e.getMessage());
    }
  }

  /**
   * Returns the raw joined document from the role pipeline, or null when no user matches or
   * anything fails.
   */
  @Override
  public JSONObject retrieveUserProfileAndRoles(String name) {

    try {
      // Execute the MongoDB aggregation query
      return executeUserRoleAggregationPipeline(name);
    } catch (Exception e) {
      log.error("Error while fetching user profile for name: {}", name, e);
      return null;
    }
  }

  /**
   * Returns null instead of a DTO when nothing matches, when mapping fails, or when the mapped
   * user has no roles, so every caller has to handle null.
   */
  @Override
  public UserRoleMappingDTO getUserRolesByUserName(String name) {

    try {
      // Execute the MongoDB aggregation query
      JSONObject userData = executeUserRoleAggregationPipeline(name);
      // Map the aggregation result to UserRoleMappingDTO
      UserRoleMappingDTO userRoleMappings = userMapper.mapToUserRoleMappingDTO(userData);
      // The processor is created for each call, and it is only used for roles whose type equals
      // the system role type, ignoring case.
      SystemRoleProcessor processor = new SystemRoleProcessor();// Initialize processor
      // Check if the fetched data is valid
      if (userRoleMappings == null || userRoleMappings.getRoles() == null
          || userRoleMappings.getRoles().size() <= 0) {
        return null;
      }
      // Process roles with the System type
      userRoleMappings.getRoles().stream()
              .filter(role -> RoleConstants.SYSTEM_ROLE_TYPE.equalsIgnoreCase(role.getType()))  // Filter roles with type "System"
              .forEach(role -> {
                // Nothing is assigned from this call, so any effect on the returned DTO has to
                // come through the role's name, features, tiers and projects objects passed in.
                processor.assignRoleDefaults(
                        role.getType(),
                        role.getName(),
                        role.getFeatures(),
                        role.getTiers(),
                        role.getProjects()
                );
              });
      // Return the fetched user roles DTO
      return userRoleMappings;
    } catch (Exception e) {
      log.error("Error while fetching user roles for name: {}", name, e);
      return null;
    }
  }


  /**
   * Builds one joined document per user: match by name, join groups, unwind, join the roles whose
   * _id is in the group's rIds, unwind, then regroup by user id so each user becomes one document
   * with a flat roles array. Example: gIds [g1, g2], g1.rIds [r1, r2], g2.rIds [r2] gives three
   * unwound rows, and $push collects r1, r2, r2, because $push keeps repeats. Users whose gIds is
   * an empty array are excluded by the first $match. With preserveNullAndEmptyArrays, a user with
   * no joined groups or roles still yields one row, and its pushed role has absent fields and a
   * null id.
   */
  private JSONObject executeUserRoleAggregationPipeline(String name) {

    // Any exception is logged and turned into null, so callers cannot tell a missing user apart
    // from a failed query.
    try {
      // Building the MongoDB aggregation pipeline
      List<Document> pipeline = Arrays.asList(
          // Match stage to filter users by name and ensure gIds is present
          new Document("$match", new Document("name", name)
              .append("gIds", new Document("$ne", Arrays.asList()))),

          // Lookup users's groups
          new Document("$lookup", new Document()
              .append("from", "groups")
              .append("localField", "gIds")
              .append("foreignField", "_id")
              .append("as", "userGroups")),

          // Unwind the users's groups
          new Document("$unwind", new Document("path", "$userGroups")
              .append("preserveNullAndEmptyArrays", true)),

          // Lookup roles associated with users's groups
          new Document("$lookup", new Document()
              .append("from", "roles")
              .append("let", new Document("groupRoleIds", "$userGroups.rIds"))
              .append("pipeline", Arrays.asList(
                  new Document("$match", new Document("$expr", new Document("$in", Arrays.asList("$_id", "$$groupRoleIds"))))
              ))
              .append("as", "roles")),

          // Unwind roles array
          new Document("$unwind", new Document("path", "$roles")
              .append("preserveNullAndEmptyArrays", true)),

          // Projection to select required fields
          new Document("$project", new Document()
              .append("name", 1)
              .append("email", 1)
              .append("pwh", 1)
              .append("dn", 1)
              .append("mob", 1)
              .append("utype", 1)
              .append("accId", 1)
              .append("con", 1)
              .append("mon", 1)
              .append("cby", 1)
              .append("roles", 1)
              .append("_id", new Document("$toString", "$_id"))),

          // Group by user to avoid duplicates
          new Document("$group", new Document()
              .append("_id", "$_id")
              .append("name", new Document("$first", "$name"))
              .append("roles", new Document("$push", new Document()
                  .append("features", "$roles.features")
                  .append("tiers", "$roles.tiers")
                  .append("con", "$roles.con")
                  .append("projects", "$roles.projects")
                  .append("perm", "$roles.perm")
                  .append("name", "$roles.name")
                  .append("cby", "$roles.cby")
                  .append("type", "$roles.type")
                  .append("mon", "$roles.mon")
                  .append("desc", "$roles.desc")
                  .append("id", new Document("$toString", "$roles._id"))  // Convert _id to id in string format
                ))
              .append("mob", new Document("$first", "$mob"))
              .append("con", new Document("$first", "$con"))
              .append("utype", new Document("$first", "$utype"))
              .append("accId", new Document("$first", "$accId"))
              .append("dn", new Document("$first", "$dn"))
              .append("cby", new Document("$first", "$cby"))
              .append("mon", new Document("$first", "$mon"))
              .append("email", new Document("$first", "$email"))
              .append("pwh", new Document("$first", "$pwh"))),

          // Reshape the output
          new Document("$project", new Document()

              .append("id", "$_id") // the user's id, a string since the first projection
              .append("name", 1) // Include other fields as needed
              .append("email", 1)
              .append("pwh", 1)
              .append("dn", 1)
              .append("mob", 1)
              .append("utype", 1)
              .append("accId", 1)
              .append("con", 1)
              .append("mon", 1)
              .append("cby", 1)
              .append("roles", new Document("$map", new Document()
                  .append("input", "$roles")  // The input array is "roles" from users
                  .append("as", "role")  // Alias for each element in the array
                  .append("in", new Document()
                      .append("id", "$$role.id")  // Include string version of _id
                      .append("features", "$$role.features")
                      .append("tiers", "$$role.tiers")
                      .append("con", "$$role.con")
                      .append("projects", "$$role.projects")
                      .append("perm", "$$role.perm")
                      .append("name", "$$role.name")
                      .append("cby", "$$role.cby")
                      .append("type", "$$role.type")
                      .append("mon", "$$role.mon")
                      .append("desc", "$$role.desc")
                  )))
              .append("_id", 0) // Exclude the original _id field
          )
      );

      // Execute the aggregation query using the repository
      JSONArray results = userRepository.executeAggregation(pipeline);

      // Two users with the same name produce two grouped documents, but only the first element is
      // returned.
      if (results == null || results.isEmpty()) {
        return null;  // Return null if no results found
      }

      // Return the first result (assuming only one document is expected)
      return (JSONObject) results.get(0);

    } catch (Exception e) {
        log.error("Error while executing execute User Role Aggregation Pipeline for name: {}", name, e);
       return null;
    }
  }


  /**
   * A HashSet removes repeated permissions: roles with perm values read, admin, read give a
   * two-element list. The order of that list is not defined.
   */
  @Override
  public List<String> getRolePermissionsByUserName(String userName) {

    // The set stays empty when the user or its roles are missing, so those cases return an empty
    // list rather than null.
    Set<String> uniquePermissions = new HashSet<>();

    try {
        // getUserRolesByUserName already returns null for a user without roles, so the size check
        // below only guards that null result.
        UserRoleMappingDTO userRoleMappings = getUserRolesByUserName(userName);

        // Collect permissions only if the fetched data is valid
        if (userRoleMappings != null && userRoleMappings.getRoles() != null
                && userRoleMappings.getRoles().size() > 0) {

            List<Role> roles = userRoleMappings.getRoles();

            for (Role role : roles) {
                // A role built from a user with no joined roles has no perm field, so null can end
                // up in the set and in the returned list.
                uniquePermissions.add(role.getPerm());
            }
        }
    } catch (Exception e) {
      log.error("Error fetching roles for user: " + userName, e);
      return Collections.emptyList();
    }


    return new ArrayList<>(uniquePermissions);
  }

  /**
   * Saves first and links groups second. If manageAssociation throws, the error response is
   * returned even though the user document already exists.
   */
  @Override
  public JSONObject createUser(UserDTO userObj, boolean isHashedPassword) {

    try {
      // Convert UserDTO to User entity
      User user = userMapper.toModel(userObj, null, isHashedPassword);

      // Save the new user to the database
      JSONObject userObject = userRepository.saveUser(userMapper.toDatabaseFormat(user));

      // Associate the new user with the given groups
      if (userObj.getgIds() != null && !userObj.getgIds().isEmpty()) {

        // The saved object's _id is read as a plain String, so the repository's save result is
        // expected to carry the id in that form.
        userRepository.manageAssociation((String) userObject.get("_id"),
            EntityAssociationKeys.USER_GROUP_IDS, userObj.getgIds());
      }

      // Return success response
      return ResponseUtil.createSuccessResponse(userObject, "User created successfully");
    } catch (DatabaseOperationException e) {
      log.error("Error while creating a new user", e);
      return ResponseUtil.createErrorResponse("Failed to create user", e.getMessage());
    }
  }

  /**
   * The existing user is loaded and merged with the DTO by the mapper before the full document is
   * written back under the same id.
   */
  @Override
  public JSONObject modifyUser(String id, UserDTO userObj) {
    try {
      // Retrieve the existing user from the database
      User existingUser = userMapper.toObject(userRepository.findUserById(id));

      // Update the existing user with new values from the DTO
      User updatedUser = userMapper.toModel(userObj, existingUser);

      // Update the user in the database
      JSONObject result = userRepository.updateUser(id, userMapper.toDatabaseFormat(updatedUser));

      // A null or empty gIds list skips manageAssociation entirely, so the user's stored group
      // links are left as they were.
      if (userObj.getgIds() != null && !userObj.getgIds().isEmpty()) {
        userRepository.manageAssociation(id,
            EntityAssociationKeys.USER_GROUP_IDS, userObj.getgIds());
      }

      return ResponseUtil.createSuccessResponse(result, "User updated successfully");
    } catch (DatabaseOperationException e) {
      log.error("Error while updating user", e);
      return ResponseUtil.createErrorResponse("Failed to update user", e.getMessage());
    }
  }

  @Override
  public JSONObject removeUser(String id) {
    try {
      // Delete user by ID in the repository
      JSONObject deletedUser = userRepository.deleteUserById(id);
      return ResponseUtil.createSuccessResponse(deletedUser, "User deleted successfully");

    } catch (DatabaseOperationException e) {
      log.error("Error while deleting user with ID: {}", id, e);
      return ResponseUtil.createErrorResponse("Failed to delete user", e.getMessage());
    }
  }

  /**
   * Returns true only when some user already has newName. With a userId whose stored name already
   * equals newName it returns false without querying by name. With no userId, as on creation, any
   * existing user with that name counts. The name query is not limited to an account.
   */
  @Override
  public boolean isUserNameConflict(String userId, String newName) {
    try {
      // Fetch the existing user to check if the name is changing
      if (userId != null && !userId.isEmpty()) {
        // The stored name is compared with equals, so a change that differs only in letter case
        // still goes on to the conflict query.
        JSONObject existingUser = userRepository.findUserById(userId);
        // If the name hasn't changed, no need to check for conflicts
        if (existingUser.get("name").equals(newName)) {
          return false;
        }
      }
      // Check for a conflict with another user of the same name
      JSONObject filterObj = new JSONObject();
      // Only the name key is set, so a matching user in any account counts as a conflict.
      filterObj.put("name", newName);
      JSONArray result = userRepository.findUserByUserName(filterObj);

      // If a user with the given name exists, it's a conflict
      return !result.isEmpty();
    } catch (DatabaseOperationException e) {
      // A database failure reports no conflict, which lets the caller go ahead with the name.
      log.error("Error while checking user name conflict: {}", newName, e);
      return false; // Return false in case of an error
    }
  }

  @Override
  public int getHighestSystemRolePermission(List<Role> roles) {
      // Delegates entirely to PermissionProcessor; the service adds no logic or error handling
      // here.
      return PermissionProcessor.getHighestSystemRolePermission(roles);
  }

  /**
   * Collects distinct role names through a HashSet, so order is undefined.
   */
  @Override
  public List<String> getRoleNameListByUserName(String userName) {
    Set<String> uniquePermissions = new HashSet<>();

    try {
        // If the user has no roles, the null returned here makes getRoles throw, and the catch
        // returns an empty list.
        UserRoleMappingDTO userRoleMapping = getUserRolesByUserName(userName);
        List<Role> roles = userRoleMapping.getRoles();
      for (Role role : roles) {
          uniquePermissions.add(role.getName());
      }
    } catch (Exception e) {
      log.error("Error fetching roles for user: " + userName, e);
      return Collections.emptyList();
    }


    return new ArrayList<>(uniquePermissions);
  }

  @Override
  public List<DefaultFeatureDTO.Feature> getDefaultFeaturesWithSubFeatures() {
    try {
        // Any loader failure is logged by message only, without the stack trace, and gives an
        // empty list.
        return DefaultFeatureLoader.getDefaultFeatureList();
    } catch (Exception e) {
        log.error("Error fetching the list of features with their sub-features: " + e.getMessage());
        return Collections.emptyList();
    }
  }

  /**
   * Returns an empty map for a missing user, a user without roles, or any processing error, and
   * otherwise the map PermissionProcessor builds from all of the user's roles.
   */
  @Override
  public Map<String, Object> fetchMergedTierDetails(String userName) {
    try {
        // Fetch user role mappings
        UserRoleMappingDTO userRoleMapping = getUserRolesByUserName(userName);

        if (userRoleMapping == null || userRoleMapping.getRoles() == null
                || userRoleMapping.getRoles().size() <= 0) {
            return Collections.emptyMap();
        }

        List<Role> userRoles = userRoleMapping.getRoles();
            
        return PermissionProcessor.buildMergedTierDetailsMap(userRoles);

    } catch (Exception e) {
        log.error("Error while fetching or processing tier details for user: {}", userName, e);
        return Collections.emptyMap();
    }
  }

  /**
   * Resolves both the user id and the name, checks the old password when one is given, stores the
   * new hash, and then updates the auth properties file. A non-empty username takes precedence:
   * its looked-up id replaces any userId in the DTO. With only a userId, the name is read from the
   * stored user. An empty string username fits neither branch and stays empty.
   */
  @Override
  public JSONObject updatePassword(PasswordChangeDTO passwordChangeDTO) {

    JSONObject passwordChangeObject = new JSONObject();
    String hashedPassword = null;
    String decryptedPassword = null;
    String userId = passwordChangeDTO.getUserId();
    String username = passwordChangeDTO.getUsername();
    // The name lookup and the id lookup below run outside the try block, so exceptions they throw
    // are not turned into an error response here.
    if(passwordChangeDTO.getUsername() != null && passwordChangeDTO.getUsername().length()>0) {
      
      JSONObject userFindObj =  new JSONObject();
      userFindObj.put("name", passwordChangeDTO.getUsername());
      JSONArray userResponse = userRepository.findUserByUserName(userFindObj);
      if (userResponse == null || userResponse.isEmpty()) {
        return ResponseUtil.createErrorResponse("User not found", "No user found with the provided username");
      }
      JSONObject userResult = (JSONObject) userResponse.get(0);
      // Documents from the name lookup carry _id in extended JSON form as a map whose "$oid" key
      // holds the hex id string.
      Map<String, Object> idField = (Map<String, Object>) userResult.get("_id");
      userId = (String) idField.get("$oid");
    }
    // The name is needed both for the old-password check and for the properties file update, so it
    // is filled in from the stored user when only an id was given.
    if (username == null) {
      JSONObject userDetails = userRepository.findUserById(userId);
      if (userDetails != null) {
        username = (String) userDetails.get("name");
      }
    }

    try {
      // A present old password means the change has to be verified. Otherwise the new password is
      // set with no check against the current one.
      if(passwordChangeDTO.getOldPwh() != null && !passwordChangeDTO.getOldPwh().isEmpty()) {
        UserRoleMappingDTO userRoleMapping = getUserRolesByUserName(username);

        // getUserRolesByUserName also returns null for a user with no roles, so such a user cannot
        // pass the old-password check and gets this message.
        if (userRoleMapping == null) {
          return ResponseUtil.createErrorResponse("Failed to update the password for user",
                    "No user found to check the current password against");
        } else {
          // Both passwords arrive encrypted and are decrypted with the same private key before
          // comparing and hashing.
          String decryptedOldPassword = decryptPassword(passwordChangeDTO.getOldPwh());
          decryptedPassword = decryptPassword(passwordChangeDTO.getPwh());
          if (!isNativeUserPasswordMatching(userRoleMapping, decryptedOldPassword)) {
            return ResponseUtil.createErrorResponse("The current password you entered is incorrect. Please try again.",
                    "The current password you entered is incorrect. Please try again.");
          }

          hashedPassword = hashPassword(decryptedPassword);
          passwordChangeObject.put("pwh", hashedPassword);
        }
      } else {
        decryptedPassword = decryptPassword(passwordChangeDTO.getPwh());
        hashedPassword = hashPassword(decryptedPassword);
        passwordChangeObject.put("pwh", hashedPassword);
      }

      // Only the pwh field is sent, serialized as JSON, so the repository update changes nothing
      // else on the user.
      JSONObject result = userRepository.updateUser(userId, JsonMapper.serializeObjectToJson(passwordChangeObject));
      // Runs after the database update. Its own failures are caught inside it, so they never
      // change the success response.
      updateCavSecureAuth(username, decryptedPassword);
      log.info("Password successfully updated for user ID: {}", userId);
      return ResponseUtil.createSuccessResponse(result, "Password updated successfully");

    } catch (Exception e) {
      log.error("Error occurred while updating password for user ID: {}", userId, e);
      return ResponseUtil.createErrorResponse("Failed to update the password for user", e.getMessage());
    }
  }

  /**
   * The private key is fetched from TokenKeyManager and parsed again on every call; nothing is
   * cached.
   */
  private String decryptPassword(String encryptedPassword) throws Exception {
    // Retrieve the private key and decrypt the password
    String privateKeyString = TokenKeyManager.getEncryptionKey(TokenKeyManager.PRIVATE_KEY);
    AsymmetricEncryption encryptionUtil = new AsymmetricEncryption();
    PrivateKey privateKey = encryptionUtil.getPrivateKeyByStringKey(privateKeyString);

    return encryptionUtil.decryptText(encryptedPassword, privateKey);
  }

  // Method to hash the password, providing a consistent interface
  @Override
  public String hashPassword(String password) {
    // Passes a null salt, unlike isNativeUserPasswordMatching, which passes the salt parsed from
    // the stored hash.
    PasswordEncryption passwordEncryption = new PasswordEncryption(password);
    return passwordEncryption.getHashedPassword(null);
  }

  /**
   * Collapses active sessions to one entry per username, keeping the largest login timestamp.
   * Sessions alice at 100, alice at 250 and bob at 90 give alice 250 and bob 90. The list order
   * follows the HashMap and is undefined.
   */
  @Override
  public JSONObject fetchLoggedInUsers() {
    try {
      // A new cache service instance is created on each call instead of being held as a field.
      RedissonCacheService redissonCacheService = new RedissonCacheServiceImpl();
      // Fetch all active user sessions from Redis cache
      List<UserSessionDTO> activeSessions = redissonCacheService.getAllActiveUserSessions();
      // Use a map to ensure unique usernames with their latest login timestamps
      Map<String, Long> latestSessionsMap = new HashMap<>();

      for (UserSessionDTO session : activeSessions) {
        String username = session.getUsername();
        long loginTimestamp = session.getLoginTimestamp();

        if (latestSessionsMap.containsKey(username)) {
          long existingTimestamp = latestSessionsMap.get(username);
          // Keep the latest session
          if (loginTimestamp > existingTimestamp) {
            latestSessionsMap.put(username, loginTimestamp);
          }
        } else {
          latestSessionsMap.put(username, loginTimestamp);
        }
      }

      // Prepare the list of unique users with their latest login time
      List<Map<String, Object>> userLoginInfoList = new ArrayList<>();
      for (Map.Entry<String, Long> entry : latestSessionsMap.entrySet()) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("username", entry.getKey());
        userInfo.put("loginTimestamp", entry.getValue());
        userLoginInfoList.add(userInfo);
      }

      // Handle cases where no active users are found
      if (userLoginInfoList.isEmpty()) {
        // No active sessions yields an error response, not an empty success list.
        return ResponseUtil.createErrorResponse("No logged-in users found", "No active sessions available.");
      }

      // Return a success response with the list of users and their login times
      return ResponseUtil.createSuccessResponse(userLoginInfoList, "Logged-in users fetched successfully");
    } catch (Exception e) {
      log.error("Error retrieving logged-in users", e);
      return ResponseUtil.createErrorResponse("Failed to fetch logged-in users", e.getMessage());
    }
  }

  // Method to validate the provided password against the stored hash in userRoleMapping
  @Override
  public boolean isNativeUserPasswordMatching(UserRoleMappingDTO userRoleMapping, String password) {
    try {
      // Extract the stored salt from the hashed password in userRoleMapping
      String[] passwordParts = userRoleMapping.getPwh().split("\\$");
      // A stored hash with fewer than three '$'-separated parts, or a null pwh, throws here and
      // ends in the catch, which returns false.
      String saltHex = passwordParts[2];
      byte[] saltBytes = PasswordEncryption.hexStringToByteArray(saltHex);

      // Initialize PasswordEncryption with the provided password
      PasswordEncryption passwordEncryption = new PasswordEncryption(password);

      // Create the hashed password using the same salt
      String computedHash = passwordEncryption.getHashedPassword(saltBytes);

      // Compare the computed hash with the stored hashed password in userRoleMapping
      return computedHash.equals(userRoleMapping.getPwh());

    } catch (Exception e) {
      log.error("Error validating native user password: {}", e.getMessage());
      return false;
    }
  }

  /**
   * Reads the "auth" property from the properties file under the NS_WDIR system property path,
   * base64-decodes it, and splits it on ':'. It rewrites the entry only when the part before the
   * first ':' equals userName. Every exception is logged and swallowed, so callers go on
   * regardless.
   */
  private void updateCavSecureAuth(String userName, String newPassword) {
    try {
      // When NS_WDIR is not set, System.getProperty returns null and the path starts with the text
      // "null".
      String propertiesPath = System.getProperty("NS_WDIR") + "/webapps/sys/cavSecureAuth.properties";

      Properties properties = new Properties();
      try (FileInputStream in = new FileInputStream(propertiesPath)) {
        properties.load(in);
      }

      String auth = properties.getProperty("auth");
      if (auth != null) {
        byte[] decodedBytes = Base64.decode(auth);
        String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);

        String[] userCredentials = decodedString.split(":");
        String storedUser = userCredentials[0];

        // Entries for other users are left untouched and the file is not written.
        if (storedUser != null && storedUser.equals(userName)) {
          String updatedAuth = storedUser + ":" + newPassword;
          // Properties.store rewrites the whole file, so the property layout and comments in it
          // are not kept.
          properties.setProperty("auth", Base64.encodeBytes(updatedAuth.getBytes()));
          try (FileOutputStream out = new FileOutputStream(propertiesPath)) {
            properties.store(out, null);
          }
          log.info("Password updated in cavSecureAuth.properties for user: {}", storedUser);
        }
      }
    } catch (Exception e) {
      log.error("Error updating cavSecureAuth.properties", e);
    }
  }

  /**
   * Deletes users, then groups, then roles for the account, all with the same accId filter. A
   * failure partway returns false and leaves the later collections untouched, while earlier
   * deletions stay done.
   */
  @Override
  public boolean deleteUserGroupRoleDataByAccountId(int accountId) {
    try {
        JSONObject filterCriteria = new JSONObject();
        filterCriteria.put("accId", accountId);

        // Delete users associated with the account
        userRepository.deleteUsersByAccountId(filterCriteria);
          
        // Delete groups associated with the account
        groupRepository.deleteGroupsByAccountId(filterCriteria);

        // Delete roles associated with the account
        roleRepository.deleteRolesByAccountId(filterCriteria);

        return true;
    } catch (Exception e) {
        log.error("Failed to delete users, groups, and roles for account ID: " + accountId, e);
        return false;
    }
  }

  /**
   * Finds the user by name within the account, then runs a pipeline that joins its groups, unwinds
   * them and promotes each group to the root document, so every result is one group with a string
   * id. Returns null, not an empty list, when the user has no groups or when any step fails.
   */
  @Override
  public List<Group> getGroupsForUser(String username, int accountId) {
    String userId = null;
    try {
      JSONObject userFindObj = new JSONObject();
      userFindObj.put("name", username);
      userFindObj.put("accId", accountId);

      JSONArray userResponse = userRepository.findUserByUserName(userFindObj);
      // An unknown name gives an empty array, so get(0) throws and the catch returns null.
      JSONObject userResult = (JSONObject) userResponse.get(0);

      Map<String, Object> idField = (Map<String, Object>) userResult.get("_id");
      // The id is read from the extended JSON "$oid" key and parsed back into an ObjectId for the
      // $match stage.
      userId = (String) idField.get("$oid");
      ObjectId userObjectId = new ObjectId(userId);

      List<Document> aggregationPipeline = Arrays.asList(
              new Document("$match", new Document("_id", userObjectId)),
              new Document("$lookup", new Document()
                      .append("from", "groups")
                      .append("localField", "gIds")
                      .append("foreignField", "_id")
                      .append("as", "groups")),
              new Document("$unwind", "$groups"),
              new Document("$replaceRoot", new Document("newRoot", "$groups")),
              new Document("$project", new Document()
                      .append("_id", 0)
                      .append("id", new Document("$toString", "$_id"))
                      .append("name", 1)
                      .append("desc", 1)
                      .append("type", 1)
                      .append("con", 1)
                      .append("mon", 1)
                      .append("cby", 1)
                      .append("accId", 1)
                      .append("environments", 1))
      );

      JSONArray groupResults = userRepository.executeAggregation(aggregationPipeline);

      // Unlike the role pipeline, $unwind here has no preserve option, so a user with no gIds or
      // no matching groups gives no rows at all.
      if (groupResults == null || groupResults.isEmpty()) {
        return null;
      }
      return groupMapper.toList(groupResults);
    } catch (Exception exception) {
      log.error("Failed to fetch groups for user ID: {}", userId, exception);
      return null;
    }
  }

  /**
   * Concatenates every group's environments in group order and keeps repeats: groups with [dev,
   * qa] and [qa] give [dev, qa, qa].
   */
  @Override
  public List<String> fetchUserEnvironments(String username, int accountId) {
    try {
      // getGroupsForUser returns null when nothing is found. The loop then throws, and the catch
      // turns that into an empty list.
      List<Group> userGroups = getGroupsForUser(username, accountId);
      List<String> allEnvironments = new ArrayList<>();
      for (Group group: userGroups) {
        allEnvironments.addAll(group.getEnvironments());
      }
      return allEnvironments;
    } catch (Exception e) {
      log.error("Failed to retrieve environments for user '{}': {}", username, e.getMessage());
      return Collections.emptyList();
    }
  }

  /**
   * Always returns a map with a status of success or failed. On success entraToken holds the
   * token. A null token gives failed with entraToken mapped to null, and an exception gives failed
   * with an error key and no entraToken key.
   */
  @Override
  public Map<String, String> getEntraToken() {
    Map<String, String> responseMap = new HashMap<>();
    try {
      AzureTokenDto tokenDto = new AzureTokenDto();
      // Only the resource name and a fresh, empty token DTO are supplied; the other arguments are
      // passed as null or 0.
      String entraToken = AzureTokenGenerator.getToken(tokenDto, null, null, null,
          UserConstants.AZURE_DEVOPS_RESOURCE_NAME, 0);
      if(entraToken != null) {
        responseMap.put("status", "success");
        responseMap.put("entraToken", entraToken);
      } else {
        responseMap.put("status", "failed");
        responseMap.put("entraToken", null);
      }
      return responseMap;
    } catch (Exception e) {
      responseMap.put("status", "failed");
      responseMap.put("error", e.getMessage());
      return responseMap;
    }
  }


}
