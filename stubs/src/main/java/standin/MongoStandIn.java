package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for MongoDB: an in-memory mongo-java-server on this machine, on the port given as the
 * first argument (27017 when none). Its data lives as long as the process.
 */
public final class MongoStandIn {

    private MongoStandIn() {
    }

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
