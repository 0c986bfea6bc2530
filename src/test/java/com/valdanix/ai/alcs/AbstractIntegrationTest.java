package com.valdanix.ai.alcs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program as started, on a free port of its own (its base URLs point at it), with MariaDB (the
 * tests' own database) and Redis as .ci/run starts them and an in-process MongoDB.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class AbstractIntegrationTest {

    private static final MongoServer MONGO = new MongoServer(new MemoryBackend());

    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) {
        if (MONGO.getLocalAddress() == null) {
            MONGO.bind("127.0.0.1", 0);
        }
        registry.add("spring.data.mongodb.uri",
                () -> "mongodb://127.0.0.1:" + MONGO.getLocalAddress().getPort() + "/ai");
        registry.add("spring.datasource.url", () -> "jdbc:mariadb://127.0.0.1:3306/ai_test");
        int port = freePort();
        registry.add("server.port", () -> port);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
