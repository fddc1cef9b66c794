// Stand-in for the exam body's server: the attendance API (<base>/Sync/Attendance and
// <base>/Sync/Malpractices) and the device tracker service (BiometricDeviceTracker/SynchDeviceDetail).
// It reads what the app posts, keeps the records by their ids and every image entry it receives, and
// answers the Message the app reads.
package examserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ExamBodyServer implements AutoCloseable {

    private static final String ATTENDANCE = "/Sync/Attendance";
    private static final String MALPRACTICES = "/Sync/Malpractices";
    private static final String DEVICE_TRACKER = "/BiometricDeviceTracker/SynchDeviceDetail";
    /** Whole numbers read as Long, others as Double. */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final HttpServer server;
    /** Attendances and Malpractices by Id, DeviceTrackers by Deviceid. */
    private final Map<String, Map<Object, Map<String, Object>>> kept = new HashMap<>();
    private final List<Map<String, Object>> images = new ArrayList<>();
    private final List<String> posts = new ArrayList<>();

    private ExamBodyServer(int port) throws IOException {
        for (String kind : new String[] {"Attendances", "Malpractices", "DeviceTrackers"}) {
            kept.put(kind, new LinkedHashMap<>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the loopback port given (0: any free one). */
    public static ExamBodyServer start(int port) throws IOException {
        return new ExamBodyServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The records received of one kind: Attendances, Malpractices, MalpracticeImages or DeviceTrackers. */
    public synchronized List<Map<String, Object>> records(String kind) {
        return new ArrayList<>(kind.equals("MalpracticeImages") ? images : kept.get(kind).values());
    }

    /** One line per accepted post: its path and how many records it carried. */
    public synchronized List<String> posts() {
        return new ArrayList<>(posts);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object message;
        try {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !(path.equals(ATTENDANCE) || path.equals(MALPRACTICES) || path.equals(DEVICE_TRACKER))) {
                status = 404;
                message = "No such resource: " + path;
            } else {
                message = receive(path, GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class));
            }
        } catch (RuntimeException e) {
            status = 400;
            message = String.valueOf(e.getMessage());
        }
        byte[] bytes = GSON.toJson(Collections.singletonMap("Message", message)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Keeps one post's records; answers the Message value: how many records, or the device tracker's row (0: not stored). */
    @SuppressWarnings("unchecked")
    private synchronized int receive(String path, Map<String, Object> body) {
        if (path.equals(DEVICE_TRACKER)) {
            posts.add(path.substring(1) + " 1");
            Object deviceId = body.get("Deviceid");
            if (!(deviceId instanceof String) || ((String) deviceId).isEmpty()) {
                return 0;
            }
            kept.get("DeviceTrackers").put(deviceId, body);
            return new ArrayList<>(kept.get("DeviceTrackers").keySet()).indexOf(deviceId) + 1;
        }
        String kind = path.equals(ATTENDANCE) ? "Attendances" : "Malpractices";
        List<Map<String, Object>> records = (List<Map<String, Object>>) body.get(kind);
        for (Map<String, Object> record : records) {
            kept.get(kind).put(record.get("Id"), record);
        }
        List<Map<String, Object>> received = (List<Map<String, Object>>) body.get("MalpracticeImages");
        if (received != null) {
            received.removeIf(Objects::isNull);
            images.addAll(received);
        }
        posts.add(path.substring(1) + " " + records.size());
        return records.size();
    }
}
