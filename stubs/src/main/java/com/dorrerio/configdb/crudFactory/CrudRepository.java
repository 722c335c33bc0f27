/*
 * Stand-in for CrudRepository of the maker's configdb library, which no registry serves: the
 * members that the access-control code calls, done for real on mongodb-driver-sync with one
 * MongoClient shared by every repository. MONGODB_URI (system property or environment variable,
 * default mongodb://127.0.0.1:27017) names the server; a null database name is the URI's database,
 * else "configdb". Documents come back as json-simple objects, the top-level _id as
 * {"$oid": hex} and every other ObjectId as its hex string.
 */
package com.dorrerio.configdb.crudFactory;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CrudRepository {

    private static MongoClient client;
    private static String defaultDatabase;

    private static synchronized MongoCollection<Document> collection(String collectionName, String dbName) {
        if (client == null) {
            String uri = System.getProperty("MONGODB_URI",
                    System.getenv().getOrDefault("MONGODB_URI", "mongodb://127.0.0.1:27017"));
            String uriDatabase = new ConnectionString(uri).getDatabase();
            defaultDatabase = uriDatabase != null ? uriDatabase : "configdb";
            client = MongoClients.create(uri);
        }
        return client.getDatabase(dbName != null ? dbName : defaultDatabase).getCollection(collectionName);
    }

    public JSONArray find(String collectionName, String dbName) {
        return find(collectionName, null, null, null, false, dbName);
    }

    public JSONArray find(String collectionName, String filter, String projection, String sort, boolean firstOnly,
            String dbName) {
        return toJsonArray(collection(collectionName, dbName).find(filter == null ? new Document() : Document.parse(filter))
                .projection(projection == null ? null : Document.parse(projection))
                .sort(sort == null ? null : Document.parse(sort))
                .limit(firstOnly ? 1 : 0));
    }

    public JSONObject findById(String collectionName, String id, String dbName) {
        Document document = collection(collectionName, dbName).find(byId(id)).first();
        return document == null ? null : toJson(document);
    }

    public JSONArray findByFilter(String collectionName, String filterJson, String dbName) {
        return find(collectionName, filterJson, null, null, false, dbName);
    }

    @SuppressWarnings("unchecked")
    public JSONObject insert(String collectionName, String json, String dbName) {
        Document document = Document.parse(json);
        collection(collectionName, dbName).insertOne(document);
        JSONObject result = new JSONObject();
        result.put("_id", document.getObjectId("_id").toHexString());
        return result;
    }

    public JSONObject updatePropertiesById(String collectionName, String dbName, String id, String json) {
        return result(collection(collectionName, dbName).updateOne(byId(id), new Document("$set", Document.parse(json))));
    }

    public JSONObject deleteById(String collectionName, String id, String dbName) {
        return result(collection(collectionName, dbName).deleteOne(byId(id)));
    }

    public JSONObject deleteByFilter(String collectionName, String filterJson, String dbName) {
        return result(collection(collectionName, dbName).deleteMany(Document.parse(filterJson)));
    }

    /** The field becomes the list of the given ids as ObjectIds, which is what the $lookups join on. */
    public JSONObject updateFieldWithEntityIds(String id, String fieldName, List<String> entityIds, String dbName,
            String collectionName) {
        List<ObjectId> objectIds = entityIds.stream().map(ObjectId::new).collect(Collectors.toList());
        return result(collection(collectionName, dbName).updateOne(byId(id),
                new Document("$set", new Document(fieldName, objectIds))));
    }

    public JSONObject removeObjectIdFromArrayFieldInAllDocuments(String collectionName, String dbName,
            String arrayFieldName, String id) {
        return result(collection(collectionName, dbName).updateMany(new Document(),
                new Document("$pull", new Document(arrayFieldName, new ObjectId(id)))));
    }

    public JSONArray aggregate(String collectionName, List<Document> pipeline, String dbName) {
        return toJsonArray(collection(collectionName, dbName).aggregate(pipeline));
    }

    @SuppressWarnings("unchecked")
    public JSONObject count(String collectionName, String dbName) {
        JSONObject result = new JSONObject();
        result.put("documentCount", collection(collectionName, dbName).countDocuments());
        return result;
    }

    public JSONObject deleteAndDrop(String collectionName, String dbName) {
        MongoCollection<Document> collection = collection(collectionName, dbName);
        JSONObject result = result(collection.deleteMany(new Document()));
        collection.drop();
        return result;
    }

    private static Document byId(String id) {
        return new Document("_id", new ObjectId(id));
    }

    @SuppressWarnings("unchecked")
    private static JSONObject result(UpdateResult updateResult) {
        JSONObject result = new JSONObject();
        result.put("matchedCount", updateResult.getMatchedCount());
        result.put("modifiedCount", updateResult.getModifiedCount());
        return result;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject result(DeleteResult deleteResult) {
        JSONObject result = new JSONObject();
        result.put("deletedCount", deleteResult.getDeletedCount());
        return result;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray toJsonArray(Iterable<Document> documents) {
        JSONArray array = new JSONArray();
        for (Document document : documents) {
            array.add(toJson(document));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toJson(Document document) {
        JSONObject json = (JSONObject) convert(document);
        if (document.get("_id") instanceof ObjectId) {
            JSONObject oid = new JSONObject();
            oid.put("$oid", document.getObjectId("_id").toHexString());
            json.put("_id", oid);
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value) {
        if (value instanceof Document) {
            JSONObject json = new JSONObject();
            ((Document) value).forEach((key, field) -> json.put(key, convert(field)));
            return json;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            ((List<?>) value).forEach(item -> array.add(convert(item)));
            return array;
        }
        return value instanceof ObjectId ? ((ObjectId) value).toHexString() : value;
    }
}
