package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Stand-in for the outside HTTP hosts the program calls: the platform under url.* ({@link PlatformStandIn},
 * its data from stubs/standin-data.json), the file server, the camera platforms and their test media, the
 * receivers of pushed results, and the prediction and image services ({@link PredictStandIn}).
 * A Spring Boot program of its own, outside com.valdanix so the service does not scan it; settings in
 * stubs/standin.yml (port 8090). Run: java standin.StandInApplication [--server.port=N], or in-process
 * from tests with {@link #start(int)}.
 */
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class,
        MongoAutoConfiguration.class, MongoDataAutoConfiguration.class, MongoRepositoriesAutoConfiguration.class,
        RedisAutoConfiguration.class, RedisRepositoriesAutoConfiguration.class})
public class StandInApplication {

    private static final Map<Integer, ConfigurableApplicationContext> STARTED = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        run(args);
    }

    /**
     * Starts the stand-in in this JVM on the port (0: a free one, see {@link #port}); a second call with the
     * same port returns the running one.
     */
    public static synchronized ConfigurableApplicationContext start(int port) {
        ConfigurableApplicationContext ctx = STARTED.get(port);
        if (ctx == null || !ctx.isActive()) {
            ctx = run("--server.port=" + port, "--spring.main.banner-mode=off");
            STARTED.put(port, ctx);
        }
        return ctx;
    }

    /** The port a started stand-in listens on. */
    public static int port(ConfigurableApplicationContext ctx) {
        return ((WebServerApplicationContext) ctx).getWebServer().getPort();
    }

    private static ConfigurableApplicationContext run(String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "--spring.config.name=standin";
        all[1] = "--spring.config.additional-location=optional:file:./stubs/";
        System.arraycopy(args, 0, all, 2, args.length);
        SpringApplication app = new SpringApplication(StandInApplication.class);
        app.setDefaultProperties(Map.of("server.port", "8090",
                "spring.servlet.multipart.max-file-size", "50MB", "spring.servlet.multipart.max-request-size", "200MB"));
        return app.run(all);
    }
}
