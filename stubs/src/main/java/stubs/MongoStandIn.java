/*
 * Stand-in for the MongoDB server: mongo-java-server with its in-memory backend, bound to
 * 127.0.0.1:27017 by main for the start command (tests bind it to a free port). What it holds is
 * gone when it stops. Unlike MongoDB, mongo-java-server leaves a field that an expression finds
 * missing (a $map over documents without that field) in its answer and then cannot send it; this
 * backend drops such fields first, as MongoDB does.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.Missing;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.message.MongoMessage;

import java.util.Collection;

public class MongoStandIn extends MemoryBackend {

    @Override
    public Document handleMessage(MongoMessage message) {
        Document answer = super.handleMessage(message);
        dropMissingFields(answer);
        return answer;
    }

    private static void dropMissingFields(Object value) {
        if (value instanceof Document) {
            ((Document) value).values().removeIf(Missing.class::isInstance);
            ((Document) value).values().forEach(MongoStandIn::dropMissingFields);
        } else if (value instanceof Collection) {
            ((Collection<?>) value).forEach(MongoStandIn::dropMissingFields);
        }
    }

    public static void main(String[] args) {
        new MongoServer(new MongoStandIn()).bind("127.0.0.1", 27017);
    }
}
