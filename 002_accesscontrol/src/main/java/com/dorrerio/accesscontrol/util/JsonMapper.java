/*
 * Converts between JSON text and Java objects with one shared Jackson 1.x mapper. Before binding,
 * it flattens an _id object holding $oid into a plain id field. Conversion failures are logged and
 * yield null rather than an exception.
 */
package com.dorrerio.accesscontrol.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.node.ObjectNode;
import org.json.simple.JSONArray;

@SuppressWarnings({ "deprecation", "unused" })
public class JsonMapper {
    private static final Logger logger = LogManager.getLogger(JsonMapper.class);
    
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> List<T> convertJsonArrayToList(JSONArray jsonArray, Class<T> targetClass) {
        List<T> resultList = new ArrayList<>();
                
        // Each element is turned back into JSON text by toString and bound on its own; elements
        // that fail are skipped, so the result can be shorter than the input.
        Iterator<Object> jsonIterator = (Iterator<Object>)jsonArray.iterator();
        
        while(jsonIterator.hasNext()) {
            String jsonItem = jsonIterator.next().toString();
            T mappedObject = convertJsonToObject(jsonItem, targetClass);
            if(mappedObject != null) {
                resultList.add(mappedObject);
            }
        }
        
        return resultList;
    }
    
    public static <T> T convertJsonToObject(String jsonString, Class<T> targetClass) {
        try {
            JsonNode rootNode = jsonMapper.readTree(jsonString);
            // path never returns null, so a missing _id or $oid yields a missing node instead of
            // throwing. Example: {"_id":{"$oid":"a1"},"n":1} becomes {"n":1,"id":"a1"} before
            // binding.
            JsonNode idNode = rootNode.path("_id").path("$oid");
            
            if(!idNode.isMissingNode()) {
                // The cast holds because a present _id.$oid path can only come from an object
                // root.
                ObjectNode objectNode = (ObjectNode) rootNode;
                objectNode.put("id", idNode.getTextValue());
                objectNode.remove("_id");
                
                return jsonMapper.readValue(objectNode, targetClass);
            }
            
            return jsonMapper.readValue(jsonString, targetClass);
        } catch (Exception e) {
            logger.error("Error converting JSON to object of type {}: {}", targetClass.getSimpleName(), e.getMessage());
            return null;
        }
    }
    
    public static String serializeObjectToJson(Object object) {
        try {
            jsonMapper.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
            jsonMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
            
            return jsonMapper.writeValueAsString(object);
        } catch (Exception e) {
            logger.error("Error serializing object to JSON: {}", e.getMessage());
            return null;
        }
    }

}
