package com.dorrerio.accesscontrol.repository;

import com.dorrerio.accesscontrol.config.MongoDBConnectorFactory;
import com.dorrerio.accesscontrol.exception.DatabaseOperationException;
import com.dorrerio.configdb.crudFactory.CrudRepository;

import java.util.List;

import org.bson.Document;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The {@code BaseRepository} class provides generic CRUD operations for interacting
 * with MongoDB collections in a specific database. It utilizes a configurable CRUD
 * repository and handles exceptions during database interactions.
 */
public abstract class BaseRepository {

    /**
     * Resolved once in the constructor and shared by every operation of this instance. Subclasses
     * reach it through the wrappers below, so failures arrive as DatabaseOperationException.
     */
    protected final CrudRepository crudRepository;
    /**
     * Passed as the database argument on every call, so an instance always works against the one
     * database chosen at construction.
     */
    protected final String dbName;

    /**
     * Constructor to initialize the repository with the specified database name.
     * It creates a MongoDB connector using the database name and retrieves the associated repository.
     *
     * @param dbName the name of the database to connect to.
     */
    public BaseRepository(String dbName) {
        this.dbName = dbName;
        // Create a MongoDBConnector with the given database name
        MongoDBConnectorFactory connectorFactory = new MongoDBConnectorFactory(dbName);
        // Each instance builds its own factory for dbName and fetches the repository here. The
        // field is final, so the repository is never replaced afterwards.
        this.crudRepository = connectorFactory.getRepository();
    }

    /**
     * Retrieves all documents from the specified collection.
     *
     * @param collectionName the name of the collection to retrieve data from.
     * @return a {@code JSONArray} containing all documents in the collection.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray findAll(String collectionName) throws DatabaseOperationException {
        // Every wrapper follows this pattern. Any Exception, checked or runtime, is rethrown as
        // DatabaseOperationException with the original as its cause, so callers handle a single
        // exception type.
        try {
            return crudRepository.find(collectionName, this.dbName);
        } catch (Exception e) {
            throw new DatabaseOperationException("Error fetching data from collection: " + collectionName, e);
        }
    }

    /**
     * Finds a document by its ID in the specified collection.
     *
     * @param collectionName the name of the collection to search in.
     * @param id the ID of the document to find.
     * @return a {@code JSONObject} containing the document with the given ID.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject findById(String collectionName, String id) throws DatabaseOperationException {
        try {
            return crudRepository.findById(collectionName, id, this.dbName);
        } catch (Exception e) {
            throw new DatabaseOperationException("Error fetching document with ID: " + id, e);
        }
    }

    /**
     * Finds documents in the specified collection based on a filter.
     *
     * @param collectionName the name of the collection to search in.
     * @param filterJson the filter criteria used to find the documents.
     * @return a {@code JSONArray} containing the documents that match the filter.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray findByFilter(String collectionName, JSONObject filterJson) throws DatabaseOperationException {
        try {
            // The filter is serialized to JSON text here. A null filterJson fails inside the try,
            // so it also surfaces as DatabaseOperationException, with "null" in the message.
            return crudRepository.findByFilter(collectionName, filterJson.toJSONString(), this.dbName);
        } catch (Exception e) {
            // The message embeds the full filter text, so every value in the filter appears in the
            // exception.
            throw new DatabaseOperationException("Error while fetching documents with filter: " + filterJson, e);
        }
    }

    /**
     * Inserts a new document into the specified collection.
     *
     * @param collectionName the name of the collection to insert the document into.
     * @param document the document to insert as a {@code String}.
     * @return a {@code JSONObject} representing the result of the insertion operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject insert(String collectionName, String document) throws DatabaseOperationException {
        try {
            return crudRepository.insert(collectionName, document, this.dbName);
        } catch (Exception e) {
            throw new DatabaseOperationException("Error inserting document into collection: " + collectionName, e);
        }
    }

    /**
     * Updates a document by its ID in the specified collection.
     *
     * @param collectionName the name of the collection containing the document.
     * @param _id the ID of the document to update.
     * @param updateObj the updated data as a {@code String}.
     * @return a {@code JSONObject} representing the result of the update operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject updatePropertiesById(String collectionName, String _id, String updateObj) throws DatabaseOperationException {
        try {
            // Argument order here is collection, database, id, update. The database name comes
            // second, unlike the find and delete calls, so keep this order when editing.
            return crudRepository.updatePropertiesById(collectionName, this.dbName, _id, updateObj);
        } catch (Exception e) {
            throw new DatabaseOperationException("Error updating document in collection: " + collectionName, e);
        }
    }

    /**
     * Deletes a document by its ID from the specified collection.
     *
     * @param collectionName the name of the collection to delete from.
     * @param id the ID of the document to delete.
     * @return a {@code JSONObject} representing the result of the deletion operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteById(String collectionName, String id) throws DatabaseOperationException {
        try {
            return crudRepository.deleteById(collectionName, id, this.dbName);
        } catch (Exception e) {
            throw new DatabaseOperationException("Error deleting document with ID: " + id, e);
        }
    }

    /**
     * Deletes documents from the specified collection based on a filter.
     *
     * @param collectionName the name of the collection to delete from.
     * @param filterJSON the filter criteria for documents to delete.
     * @return a {@code JSONObject} representing the result of the deletion operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteByFilter(String collectionName, String filterJSON) throws DatabaseOperationException {
        try {
            return crudRepository.deleteByFilter(collectionName, filterJSON, this.dbName);
        } catch (Exception e) {
            throw new DatabaseOperationException("Error deleting document with filter: " + filterJSON, e);
        }
    }

    /**
     * Updates a field in a document with a list of entity IDs.
     *
     * @param entityId the ID of the document to update.
     * @param fieldName the name of the field to update.
     * @param entityIds the list of entity IDs to add or remove from the field.
     * @param collectionName the name of the collection containing the document.
     * @return a {@code JSONObject} representing the result of the update operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject updateFieldWithEntityIds(String entityId, String fieldName, List<String> entityIds, String collectionName) throws DatabaseOperationException {
        try {
            // The database name precedes the collection name in this call, the reverse of this
            // method's own parameter order.
            return crudRepository.updateFieldWithEntityIds(entityId, fieldName, entityIds, this.dbName, collectionName);
        } catch (Exception e) {
            throw new DatabaseOperationException("Error while attaching & deattaching entities to/from documents: " + fieldName, e);
        }
    }

    /**
     * Aggregates documents in the specified collection using an aggregation pipeline.
     *
     * @param collectionName the name of the collection to aggregate.
     * @param pipeline the aggregation pipeline as a list of {@code Document} objects.
     * @return a {@code JSONArray} containing the results of the aggregation operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONArray aggregateEntities(String collectionName, List<Document> pipeline) throws DatabaseOperationException {
        try {
            return crudRepository.aggregate(collectionName, pipeline, this.dbName);
        } catch (Exception e) {
            throw new DatabaseOperationException("Error while aggregating entities in collection: " + collectionName, e);
        }
    }

    /**
     * Removes a specified {@code ObjectId} from an array field in all documents within a collection.
     *
     * @param collectionName the name of the collection.
     * @param arrayFieldName the name of the array field to modify.
     * @param objectIdToRemove the ObjectId to remove from the array.
     * @return a {@code JSONObject} representing the result of the operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject removeObjectIdFromArrayFieldInAllDocuments(String collectionName, String arrayFieldName, String objectIdToRemove) throws DatabaseOperationException {
        try {
            // The database name is again second, followed by the array field and the id to remove.
            return crudRepository.removeObjectIdFromArrayFieldInAllDocuments(collectionName, this.dbName, arrayFieldName, objectIdToRemove);
        } catch (Exception e) {
            throw new DatabaseOperationException(
                    String.format("Error while removing ObjectId '%s' from array field '%s' in collection '%s'.", objectIdToRemove, arrayFieldName, collectionName), e);
        }
    }

    /**
     * Counts the total number of documents in a specified collection.
     *
     * @param collectionName the name of the collection.
     * @return a {@code JSONObject} containing the count of documents.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject countDocumentsInCollection(String collectionName) throws DatabaseOperationException {
        try {
            // Returns the raw result object. Subclasses read the count from its "documentCount"
            // key.
            return crudRepository.count(collectionName, this.dbName);
        } catch (Exception e) {
            throw new DatabaseOperationException(String.format("Error while counting documents in collection '%s'.", collectionName), e);
        }
    }

    /**
     * Deletes all documents from and drops the specified collection.
     *
     * @param collectionName the name of the collection to be deleted and dropped.
     * @return a {@code JSONObject} containing the result of the operation.
     * @throws DatabaseOperationException if an error occurs during the operation.
     */
    public JSONObject deleteAndDropCollection(String collectionName) throws DatabaseOperationException {
        try {
            // Removes the whole collection, not just its documents, from the database given at
            // construction.
            return crudRepository.deleteAndDrop(collectionName, this.dbName);
        } catch (Exception e) {
            throw new DatabaseOperationException(String.format("Error while deleting/dropping collection '%s'.", collectionName), e);
        }
    }
}
