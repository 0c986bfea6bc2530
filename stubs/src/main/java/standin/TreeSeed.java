package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the operator who configures handler trees in base (the program has no screen for
 * it): gives each channel of stubs/standin-data.json that has no tree yet its "tree" there (nodes
 * {type, parent: index of the parent node or -1, pictureClassId, config}; "${standin}" in a config
 * stands for the stand-in's address), or else a tree of one grayscale node publishing over HTTP to
 * the stand-in's receiver "analysis" and to Kafka; each type used gets a handler type and an
 * algorithm of its code, and division areas may name the violation "seed-violation". Given a video
 * file, it also registers that file as a video file being processed (channel "seed-file") with the
 * one-node tree. It waits until the program has created its tables. Arguments: JDBC url, user,
 * password, the stand-in's address, and optionally the video file's path.
 */
public final class TreeSeed {

    private TreeSeed() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/standin-data.json")),
                StandardCharsets.UTF_8));
        String config = "{\"grayscaleType\":\"WEIGHTED_AVERAGE\",\"publishConfig\":{\"enableHttp\":true,"
                + "\"enableKafka\":true,\"httpUrlList\":[\"" + args[3] + "/receive/analysis\"]}}";
        JSONArray grayscale = new JSONArray().fluentAdd(new JSONObject().fluentPut("type", "grayscale")
                .fluentPut("parent", -1).fluentPut("config", JSON.parseObject(config)));
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
            for (int i = 0; !tablesExist(connection); i++) {
                if (i == 150) {
                    throw new IllegalStateException("the program's tables did not appear");
                }
                Thread.sleep(2000);
            }
            insert(connection, "INSERT IGNORE INTO violation (id, code, name, color, isEnabled, isDeleted) VALUES "
                    + "(?, ?, ?, ?, true, false)", "seed-violation", "seed-violation", "seed-violation", "#ff0000");
            Map<String, JSONArray> trees = new LinkedHashMap<>();
            data.getJSONArray("channels").forEach(item -> trees.put(((JSONObject) item).getString("videoChannelId"),
                    ((JSONObject) item).containsKey("tree") ? ((JSONObject) item).getJSONArray("tree") : grayscale));
            if (args.length > 4) {
                String tenantId = data.getString("tenantId");
                insert(connection, "INSERT IGNORE INTO video_file (id, tenantId, videoCode, videoName, filePath, "
                        + "captureIntervalType, frameInterval, needClose, processStatus, processVersion, handlerTreeId, "
                        + "isDeleted) VALUES (?, ?, ?, ?, ?, ?, ?, false, ?, ?, ?, false)", "seed-file", tenantId,
                        "seed-file", "sample", args[4], "frame", "10", "processing", "1", "seed-seed-file");
                insert(connection, "INSERT IGNORE INTO video_file_process (id, tenantId, videoFileId, videoName, "
                        + "videoCode, processVersion, filePath, captureIntervalType, frameInterval, processStatus, "
                        + "processRate, isDeleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, false)", "seed-file",
                        tenantId, "seed-file", "sample", "seed-file", "1", args[4], "frame", "10", "processing", "0");
                trees.put("seed-file", grayscale);
            }
            for (Map.Entry<String, JSONArray> tree : trees.entrySet()) {
                String channelId = tree.getKey();
                insert(connection, "INSERT IGNORE INTO handler_tree (id, code, name, channelId, isDeleted) SELECT ?, ?, ?, ?, "
                        + "false FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM handler_tree WHERE channelId = ?)",
                        "seed-" + channelId, channelId, channelId, channelId, channelId);
                for (int i = 0; i < tree.getValue().size(); i++) {
                    JSONObject node = tree.getValue().getJSONObject(i);
                    String type = node.getString("type");
                    int parent = node.getIntValue("parent");
                    insert(connection, "INSERT IGNORE INTO handler_type (id, code, name, isDeleted) VALUES (?, ?, ?, false)",
                            "seed-" + type, type, type);
                    insert(connection, "INSERT IGNORE INTO algorithm (id, code, name, isDeleted) VALUES (?, ?, ?, false)",
                            "seed-" + type, type, type);
                    insert(connection, "INSERT IGNORE INTO handler (id, parentId, treeId, handlerTypeId, algorithmId, "
                            + "pictureClassId, name, configJson, isDeleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, false)",
                            "seed-" + channelId + "-" + i, parent < 0 ? "-1" : "seed-" + channelId + "-" + parent,
                            "seed-" + channelId, "seed-" + type, "seed-" + type, node.getString("pictureClassId"), type,
                            node.getJSONObject("config").toJSONString().replace("${standin}", args[3]));
                }
            }
        }
        System.out.println("handler trees seeded");
    }

    private static boolean tablesExist(Connection connection) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM handler_tree LIMIT 1")) {
            statement.executeQuery().close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private static void insert(Connection connection, String sql, String... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
