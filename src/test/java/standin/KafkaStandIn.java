package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.server.MetaProperties;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import scala.Option;

/**
 * Stand-in for Kafka in tests: Apache Kafka's own broker (kafka_2.13) in this JVM, one node in KRaft mode,
 * its data in a new temporary directory. stubs/kafka.sh runs the same broker as a process.
 */
public final class KafkaStandIn {

    private static final Map<Integer, String> STARTED = new ConcurrentHashMap<>();

    private KafkaStandIn() {
    }

    /**
     * Starts a broker on 127.0.0.1:port (0: a free port), once per JVM and port; returns its bootstrap address,
     * e.g. for the setting kafka.broker.list.
     */
    public static synchronized String start(int port) throws IOException {
        String started = STARTED.get(port);
        if (started != null) {
            return started;
        }
        int brokerPort = port == 0 ? freePort() : port;
        int controllerPort = freePort();
        Path dir = Files.createTempDirectory("standin-kafka");
        Properties p = new Properties();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + brokerPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("log.dirs", dir.toString());
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        // what kafka-storage format writes before a KRaft node's first start
        try (OutputStream out = Files.newOutputStream(dir.resolve("meta.properties"))) {
            MetaProperties.apply(Uuid.randomUuid().toString(), 1).toProperties().store(out, null);
        }
        KafkaRaftServer server = new KafkaRaftServer(KafkaConfig.fromProps(p), Time.SYSTEM, Option.empty());
        server.startup();
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        started = "127.0.0.1:" + brokerPort;
        STARTED.put(port, started);
        return started;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
