package stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Stand-in for MongoDB: mongo-java-server's in-memory backend, seeded with the collection "instance"
 * of database migratecm7tocmx, which other services fill in a real deployment.
 */
public final class MongoStub {
    private MongoStub() {}

    /** Binds 127.0.0.1:port (0 takes a free one) and loads the JSON array of instances into "instance". */
    public static MongoServer start(int port, Path instances) throws IOException {
        // The driver of Spring Boot 3.5 refuses the older wire version reported by default
        MongoServer server = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_5_0));
        server.bind("127.0.0.1", port);
        List<BsonDocument> documents = BsonArray.parse(Files.readString(instances)).stream()
                .map(BsonValue::asDocument)
                .toList();
        try (MongoClient client = MongoClients.create(server.getConnectionString())) {
            client.getDatabase("migratecm7tocmx").getCollection("instance", BsonDocument.class).insertMany(documents);
        }
        System.out.println("MongoDB stand-in on " + server.getConnectionString() + ", " + documents.size() + " instances");
        return server;
    }
}
