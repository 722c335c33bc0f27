package com.dorrerio.accesscontrol.repository;

import com.dorrerio.accesscontrol.config.DatabaseContextProvider;
import com.dorrerio.accesscontrol.constants.CollectionNames;
import com.dorrerio.accesscontrol.exception.DatabaseOperationException;

import java.util.List;

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The {@code GroupRepository} class extends {@link BaseRepository} to perform specific CRUD operations
 * on the "groups" collection in MongoDB.
 */
public class GroupRepository extends BaseRepository {

    /**
     * Every method in this class passes this collection name. The database name comes from the
     * base class.
     */
    private static final String COLLECTION_NAME = CollectionNames.GROUPS;

    /**
     * Default constructor that initializes the repository with the cached database name.
     */
    public GroupRepository() {
        // The cached database name is read once, here. An instance keeps it even if the cached
        // name changes later.
        super(DatabaseContextProvider.getCachedDatabaseName());
    }

    /**
     * Counts the total number of documents in the "groups" collection.
     *
     * @return the total count of documents in the "groups" collection.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public long countGroups() throws DatabaseOperationException {
        // An absent "documentCount" key yields 0. The stored value must be a Long, because the
        // cast throws ClassCastException for any other numeric type. That exception occurs outside
        // the base class's try block, so it is not wrapped.
        return (long) countDocumentsInCollection(COLLECTION_NAME).getOrDefault("documentCount", 0L);
    }

    /**
     * Retrieves all documents from the "groups" collection.
     *
     * @return a {@code JSONArray} containing all group documents.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray getAllGroups() throws DatabaseOperationException {
        return findAll(COLLECTION_NAME);
    }

    /**
     * Saves a new group document into the "groups" collection.
     *
     * @param groupObj the group document as a {@code String}.
     * @return a {@code JSONObject} representing the result of the save operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject saveGroup(String groupObj) throws DatabaseOperationException {
        return insert(COLLECTION_NAME, groupObj);
    }

    /**
     * Retrieves a group by its unique ID from the "groups" collection.
     *
     * @param id the ID of the group to retrieve.
     * @return a {@code JSONObject} containing the group details.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject findGroupById(String id) throws DatabaseOperationException {
        return findById(COLLECTION_NAME, id);
    }

    /**
     * Updates an existing group document in the "groups" collection.
     *
     * @param _id the ID of the group to update.
     * @param updateObj the updated group data as a {@code String}.
     * @return a {@code JSONObject} representing the result of the update operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject updateGroup(String _id, String updateObj) throws DatabaseOperationException {
        return updatePropertiesById(COLLECTION_NAME, _id, updateObj);
    }

    /**
     * Deletes a group by its unique ID from the "groups" collection.
     *
     * @param id the ID of the group to delete.
     * @return a {@code JSONObject} representing the result of the deletion operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteGroupById(String id) throws DatabaseOperationException {
        return deleteById(COLLECTION_NAME, id);
    }

    /**
     * Deletes groups by account ID based on the provided filter.
     *
     * @param filterJSON a {@code JSONObject} containing the filter criteria for deletion.
     * @return a {@code JSONObject} representing the result of the deletion operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteGroupsByAccountId(JSONObject filterJSON) throws DatabaseOperationException {
        // toString supplies the JSON text the base method expects. A null filter throws
        // NullPointerException here, before the base wrapper can convert it. Every group matching
        // the filter is deleted, so the account restriction depends entirely on what the caller
        // puts in it.
        return deleteByFilter(COLLECTION_NAME, filterJSON.toString());
    }

    /**
     * Deletes all documents and drops the "groups" collection.
     *
     * @return a {@code JSONObject} representing the result of the deletion and drop operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteAndDropGroupCollection() throws DatabaseOperationException {
        // Drops the entire groups collection in this instance's database.
        return deleteAndDropCollection(COLLECTION_NAME);
    }

    /**
     * Adds or removes associated entity IDs for a group in the "groups" collection.
     *
     * @param id the ID of the group to manage.
     * @param associationKey the key representing the association field.
     * @param idsList the list of entity IDs to add or remove.
     * @return a {@code JSONObject} representing the result of the association update operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject manageAssociation(String id, String associationKey, List<String> idsList) throws DatabaseOperationException {
        // associationKey is passed as the field name to update, and id selects the group document.
        // Whether ids are added or removed is decided by the CRUD layer.
        return updateFieldWithEntityIds(id, associationKey, idsList, COLLECTION_NAME);
    }

    /**
     * Finds groups by name in the "groups" collection based on the provided filter.
     *
     * @param filterJson a {@code JSONObject} containing the filter criteria (e.g., group name).
     * @return a {@code JSONArray} containing the matching group details.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray findGroupByName(JSONObject filterJson) throws DatabaseOperationException {
        // The filter is used as given. It may match on fields other than the name and return
        // several groups, which is why the result is an array.
        return findByFilter(COLLECTION_NAME, filterJson);
    }

    /**
     * Executes an aggregation query on the "groups" collection.
     *
     * @param pipeline a list of {@code Document} objects representing the aggregation pipeline.
     * @return a {@code JSONArray} containing the result of the aggregation query.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray executeAggregation(List<Document> pipeline) throws DatabaseOperationException {
        // Stages run in list order against the groups collection.
        return aggregateEntities(COLLECTION_NAME, pipeline);
    }

}
