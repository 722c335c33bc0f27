package com.dorrerio.accesscontrol.repository;

import com.dorrerio.accesscontrol.config.DatabaseContextProvider;
import com.dorrerio.accesscontrol.constants.CollectionNames;
import com.dorrerio.accesscontrol.exception.DatabaseOperationException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The {@code MfaRepository} class extends {@link BaseRepository} to perform specific CRUD operations
 * for managing Multi-Factor Authentication (MFA) user configuration data in the "mfa_user_config" collection of MongoDB.
 */
public class MfaRepository extends BaseRepository {

    /**
     * Every method in this class targets this collection. No aggregation or association methods
     * exist for MFA records.
     */
    private static final String COLLECTION_NAME = CollectionNames.MFA;

    /**
     * Default constructor that initializes the repository with the cached database name.
     */
    public MfaRepository() {
        // The cached database name is read once, here, and kept for the life of the instance.
        super(DatabaseContextProvider.getCachedDatabaseName());
    }

    /**
     * Counts the total number of MFA user configurations in the "mfa_user_config" collection.
     *
     * @return the total count of documents in the collection.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public long countMfaRecords() throws DatabaseOperationException {
        // A missing "documentCount" key gives 0. A stored value that is not a Long makes the cast
        // throw ClassCastException, which is not converted to DatabaseOperationException.
        return (long) countDocumentsInCollection(COLLECTION_NAME).getOrDefault("documentCount", 0L);
    }

    /**
     * Retrieves all MFA user configurations from the "mfa_user_config" collection.
     *
     * @return a {@code JSONArray} containing all MFA records.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray getAllMfaRecords() throws DatabaseOperationException {
        return findAll(COLLECTION_NAME);
    }

    /**
     * Saves a new MFA user configuration into the "mfa_user_config" collection.
     *
     * @param mfaObj the MFA configuration as a {@code String}.
     * @return a {@code JSONObject} representing the result of the save operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject saveMfaRecord(String mfaObj) throws DatabaseOperationException {
        return insert(COLLECTION_NAME, mfaObj);
    }

    /**
     * Finds an MFA user configuration by its unique ID in the "mfa_user_config" collection.
     *
     * @param id the ID of the MFA record to retrieve.
     * @return a {@code JSONObject} containing the MFA record details.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject findMfaRecordById(String id) throws DatabaseOperationException {
        return findById(COLLECTION_NAME, id);
    }

    /**
     * Finds MFA user configurations in the "mfa_user_config" collection based on the provided filter.
     *
     * @param filterJson a {@code JSONObject} containing the filter criteria.
     * @return a {@code JSONArray} containing the matching MFA records.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray findMfaRecordsByFilter(JSONObject filterJson) throws DatabaseOperationException {
        // The base class serializes the filter inside its try block, so even a null filter
        // surfaces as DatabaseOperationException.
        return findByFilter(COLLECTION_NAME, filterJson);
    }

    /**
     * Updates an existing MFA user configuration in the "mfa_user_config" collection.
     *
     * @param _id the ID of the MFA record to update.
     * @param updateObj the updated MFA configuration data as a {@code String}.
     * @return a {@code JSONObject} representing the result of the update operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject updateMfaRecord(String _id, String updateObj) throws DatabaseOperationException {
        return updatePropertiesById(COLLECTION_NAME, _id, updateObj);
    }

    /**
     * Deletes all MFA user configurations and drops the "mfa_user_config" collection.
     *
     * @return a {@code JSONObject} representing the result of the deletion and drop operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteAndDropMfaCollection() throws DatabaseOperationException {
        // Removes the collection itself, not only its records.
        return deleteAndDropCollection(COLLECTION_NAME);
    }

    /**
     * Deletes an MFA user configuration by its unique ID from the "mfa_user_config" collection.
     *
     * @param id the ID of the MFA record to delete.
     * @return a {@code JSONObject} representing the result of the deletion operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteMfaRecordById(String id) throws DatabaseOperationException {
        return deleteById(COLLECTION_NAME, id);
    }

    /**
     * Deletes MFA user configurations from the "mfa_user_config" collection based on the provided filter.
     *
     * @param filterJSON a {@code JSONObject} containing the filter criteria for deletion.
     * @return a {@code JSONObject} representing the result of the deletion operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteMfaRecordsByFilter(JSONObject filterJSON) throws DatabaseOperationException {
        // A null filter throws NullPointerException here, before the base wrapper is reached.
        // Every record matching the filter is deleted.
        return deleteByFilter(COLLECTION_NAME, filterJSON.toString());
    }
}
