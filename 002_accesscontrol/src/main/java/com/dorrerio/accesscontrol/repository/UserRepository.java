package com.dorrerio.accesscontrol.repository;

import com.dorrerio.accesscontrol.config.DatabaseContextProvider;
import com.dorrerio.accesscontrol.constants.CollectionNames;
import com.dorrerio.accesscontrol.exception.DatabaseOperationException;

import java.util.List;

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The {@code UserRepository} class extends {@link BaseRepository} to handle
 * CRUD operations specific to the "users" collection in MongoDB.
 * <p>
 * It leverages the {@code BaseRepository} for common database operations and
 * introduces specialized methods for user-related functionality.
 */
public class UserRepository extends BaseRepository {

    /**
     * Every method in this class targets this collection in the database chosen at construction.
     */
    private static final String COLLECTION_NAME = CollectionNames.USERS;

    /**
     * Default constructor that initializes the repository
     * with the cached database name.
     */
    public UserRepository() {
        // The cached database name is read once, here. Later changes to it do not affect an
        // existing instance.
        super(DatabaseContextProvider.getCachedDatabaseName());
    }

    /**
     * Counts the total number of users in the "users" collection.
     *
     * @return the total number of documents in the "users" collection.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public long countUsers() throws DatabaseOperationException {
        // A missing "documentCount" key gives 0. The stored value must be a Long, because any
        // other type makes the cast throw ClassCastException, and that exception is raised outside
        // the base wrapper.
        return (long) countDocumentsInCollection(COLLECTION_NAME).getOrDefault("documentCount", 0L);
    }

    /**
     * Retrieves all users from the "users" collection.
     *
     * @return a {@code JSONArray} containing all user documents.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray getAllUsers() throws DatabaseOperationException {
        return findAll(COLLECTION_NAME);
    }

    /**
     * Saves a new user into the "users" collection.
     *
     * @param userObj the user data as a {@code String}.
     * @return a {@code JSONObject} representing the result of the save operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject saveUser(String userObj) throws DatabaseOperationException {
        return insert(COLLECTION_NAME, userObj);
    }

    /**
     * Finds a user by their unique ID in the "users" collection.
     *
     * @param id the ID of the user to retrieve.
     * @return a {@code JSONObject} containing the user details.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject findUserById(String id) throws DatabaseOperationException {
        return findById(COLLECTION_NAME, id);
    }

    /**
     * Finds users in the "users" collection based on a filter.
     *
     * @param filterJson the filter criteria as a {@code JSONObject}.
     * @return a {@code JSONArray} containing the matching user documents.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray findUserByUserName(JSONObject filterJson) throws DatabaseOperationException {
        // The filter is used as given, not limited to the user name, so several users can match
        // and the result is an array.
        return findByFilter(COLLECTION_NAME, filterJson);
    }

    /**
     * Updates a user document by their unique ID in the "users" collection.
     *
     * @param _id the ID of the user to update.
     * @param updateObj the updated user data as a {@code String}.
     * @return a {@code JSONObject} representing the result of the update operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject updateUser(String _id, String updateObj) throws DatabaseOperationException {
        return updatePropertiesById(COLLECTION_NAME, _id, updateObj);
    }

    /**
     * Deletes all users and drops the "users" collection.
     *
     * @return a {@code JSONObject} representing the result of the delete and drop operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteAndDropUserCollection() throws DatabaseOperationException {
        // Drops the whole users collection, not just its documents.
        return deleteAndDropCollection(COLLECTION_NAME);
    }

    /**
     * Deletes a user by their unique ID from the "users" collection.
     *
     * @param id the ID of the user to delete.
     * @return a {@code JSONObject} representing the result of the delete operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteUserById(String id) throws DatabaseOperationException {
        return deleteById(COLLECTION_NAME, id);
    }

    /**
     * Deletes users by their account ID from the "users" collection.
     *
     * @param filterJSON the filter criteria as a {@code JSONObject}.
     * @return a {@code JSONObject} representing the result of the delete operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteUsersByAccountId(JSONObject filterJSON) throws DatabaseOperationException {
        // toString supplies the JSON text the base method expects. A null filter throws
        // NullPointerException before reaching the base wrapper. Every user matching the filter is
        // deleted.
        return deleteByFilter(COLLECTION_NAME, filterJSON.toString());
    }

    /**
     * Executes an aggregation pipeline query on the "users" collection.
     *
     * @param pipeline a list of {@code Document} objects representing the aggregation pipeline.
     * @return a {@code JSONArray} containing the result of the aggregation query.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray executeAggregation(List<Document> pipeline) throws DatabaseOperationException {
        // Stages run in list order against the users collection.
        return aggregateEntities(COLLECTION_NAME, pipeline);
    }

    /**
     * Updates the association of a user with a list of entity IDs.
     *
     * @param userId the ID of the user to update.
     * @param associationKey the key representing the association field.
     * @param gIdsList the list of group IDs to associate or dissociate.
     * @return a {@code JSONObject} representing the result of the operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject manageAssociation(String userId, String associationKey, List<String> gIdsList)
            throws DatabaseOperationException {
        // associationKey becomes the field name to update on the user document identified by
        // userId. The CRUD layer decides whether the listed ids are added or removed.
        return updateFieldWithEntityIds(userId, associationKey, gIdsList, COLLECTION_NAME);
    }
}
