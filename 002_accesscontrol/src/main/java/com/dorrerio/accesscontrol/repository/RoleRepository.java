package com.dorrerio.accesscontrol.repository;

import com.dorrerio.accesscontrol.config.DatabaseContextProvider;
import com.dorrerio.accesscontrol.constants.CollectionNames;
import com.dorrerio.accesscontrol.constants.EntityAssociationKeys;
import com.dorrerio.accesscontrol.exception.DatabaseOperationException;

import java.util.List;

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The {@code RoleRepository} class extends {@link BaseRepository} to perform specific CRUD operations
 * on the "roles" collection in MongoDB.
 */
public class RoleRepository extends BaseRepository {

    /**
     * All methods use this collection, except removeRoleIdFromAllGroupDocuments, which works on the
     * groups collection.
     */
    private static final String COLLECTION_NAME = CollectionNames.ROLES;

    /**
     * Default constructor that initializes the repository with the cached database name.
     */
    public RoleRepository() {
        // The cached database name is read once at construction and kept for the life of the
        // instance.
        super(DatabaseContextProvider.getCachedDatabaseName());
    }

    /**
     * Counts the total number of documents in the "roles" collection.
     *
     * @return the total count of documents in the "roles" collection.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public long countRoles() throws DatabaseOperationException {
        // An absent "documentCount" key yields 0. The value must be a Long, because another
        // numeric type makes the cast throw ClassCastException outside the base wrapper.
        return (long) countDocumentsInCollection(COLLECTION_NAME).getOrDefault("documentCount", 0L);
    }

    /**
     * Retrieves all documents from the "roles" collection.
     *
     * @return a {@code JSONArray} containing all role documents.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray getAllRoles() throws DatabaseOperationException {
        return findAll(COLLECTION_NAME);
    }

    /**
     * Saves a new role document into the "roles" collection.
     *
     * @param roleObj the role document as a {@code String}.
     * @return a {@code JSONObject} representing the result of the save operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject saveRole(String roleObj) throws DatabaseOperationException {
        return insert(COLLECTION_NAME, roleObj);
    }

    /**
     * Retrieves a role by its unique ID from the "roles" collection.
     *
     * @param id the ID of the role to retrieve.
     * @return a {@code JSONObject} containing the role details.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject findRoleById(String id) throws DatabaseOperationException {
        return findById(COLLECTION_NAME, id);
    }

    /**
     * Deletes all roles and drops the "roles" collection.
     *
     * @return a {@code JSONObject} representing the result of the deletion and drop operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteAndDropRoleCollection() throws DatabaseOperationException {
        return deleteAndDropCollection(COLLECTION_NAME);
    }

    /**
     * Retrieves roles by their name from the "roles" collection based on the provided filter.
     *
     * @param filterJson a {@code JSONObject} containing the filter criteria (e.g., role name).
     * @return a {@code JSONArray} containing the matching role details.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray findRoleByName(JSONObject filterJson) throws DatabaseOperationException {
        // The filter is used as given and can match several roles, so the result is an array.
        return findByFilter(COLLECTION_NAME, filterJson);
    }

    /**
     * Updates an existing role document in the "roles" collection.
     *
     * @param _id the ID of the role to update.
     * @param updateObj the updated role data as a {@code String}.
     * @return a {@code JSONObject} representing the result of the update operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject updateRole(String _id, String updateObj) throws DatabaseOperationException {
        return updatePropertiesById(COLLECTION_NAME, _id, updateObj);
    }

    /**
     * Deletes a role by its unique ID from the "roles" collection.
     *
     * @param id the ID of the role to delete.
     * @return a {@code JSONObject} representing the result of the deletion operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteRoleById(String id) throws DatabaseOperationException {
        return deleteById(COLLECTION_NAME, id);
    }

    /**
     * Deletes roles by account ID based on the provided filter.
     *
     * @param filterJSON a {@code JSONObject} containing the filter criteria for deletion.
     * @return a {@code JSONObject} representing the result of the deletion operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteRolesByAccountId(JSONObject filterJSON) throws DatabaseOperationException {
        // A null filter fails here with NullPointerException, not DatabaseOperationException.
        // Every role matching the filter is deleted.
        return deleteByFilter(COLLECTION_NAME, filterJSON.toString());
    }

    /**
     * Removes a role ID from all group documents in the "groups" collection.
     *
     * @param id the ID of the role to remove.
     * @return a {@code JSONObject} representing the result of the removal operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject removeRoleIdFromAllGroupDocuments(String id) throws DatabaseOperationException {
        // Works on the groups collection, not roles, removing the id from the "rIds" array in
        // group documents.
        return removeObjectIdFromArrayFieldInAllDocuments(CollectionNames.GROUPS,
                EntityAssociationKeys.GROUP_ROLE_IDS, id);
    }

    /**
     * Executes an aggregation query on the "roles" collection.
     *
     * @param pipeline a list of {@code Document} objects representing the aggregation pipeline.
     * @return a {@code JSONArray} containing the result of the aggregation query.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray executeAggregation(List<Document> pipeline) throws DatabaseOperationException {
        // Stages run in list order against the roles collection.
        return aggregateEntities(COLLECTION_NAME, pipeline);
    }

}
