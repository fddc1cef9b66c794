// Stand-in for the exam body's server: the attendance API (<base>/Sync/Attendance and
// <base>/Sync/Malpractices) and the device tracker service (BiometricDeviceTracker/SynchDeviceDetail).
// It parses what the app posts, keeps the records by their ids, and tells what it has received
// (GET /Received). Uses only the JDK, so it also runs as a single source file:
//     java stubs/src/main/java/examserver/ExamBodyServer.java PORT [FILE]
package examserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExamBodyServer implements AutoCloseable {

    public static final String ATTENDANCE = "/Sync/Attendance";
    public static final String MALPRACTICES = "/Sync/Malpractices";
    public static final String DEVICE_TRACKER = "/BiometricDeviceTracker/SynchDeviceDetail";
    public static final String RECEIVED = "/Received";

    private final HttpServer server;
    private final Path file;
    private final Map<String, Map<Object, Object>> kept = new LinkedHashMap<>();
    private final List<String> posts = new ArrayList<>();

    private ExamBodyServer(int port, Path file) throws IOException {
        this.file = file;
        for (String kind : new String[] {"Attendances", "Malpractices", "MalpracticeImages", "DeviceTrackers"}) {
            kept.put(kind, new LinkedHashMap<>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the loopback port given (0: any free one); keeps records in memory, and appends them to file unless null. */
    public static ExamBodyServer start(int port, Path file) throws IOException {
        return new ExamBodyServer(port, file);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The records kept of one kind: Attendances, Malpractices, MalpracticeImages or DeviceTrackers. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> records(String kind) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object record : kept.get(kind).values()) {
            list.add((Map<String, Object>) record);
        }
        return list;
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
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        String answer;
        try {
            if ("GET".equals(exchange.getRequestMethod()) && RECEIVED.equals(path)) {
                Map<String, Object> received = new LinkedHashMap<>();
                synchronized (this) {
                    for (Map.Entry<String, Map<Object, Object>> e : kept.entrySet()) {
                        received.put(e.getKey(), new ArrayList<>(e.getValue().values()));
                    }
                    answer = Json.write(received);
                }
                status = 200;
            } else if (!"POST".equals(exchange.getRequestMethod())
                    || !(path.equals(ATTENDANCE) || path.equals(MALPRACTICES) || path.equals(DEVICE_TRACKER))) {
                status = 404;
                answer = "{\"Message\":\"No such resource: " + path + "\"}";
            } else {
                answer = "{\"Message\":" + receive(path, Json.parse(new String(body, StandardCharsets.UTF_8))) + "}";
                status = 200;
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "{\"Message\":" + Json.write(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Checks and keeps one post; answers the Message value. */
    private synchronized long receive(String path, Object json) throws IOException {
        Map<String, Object> body = map(json, "body");
        long message;
        int count;
        if (path.equals(ATTENDANCE)) {
            List<Map<String, Object>> attendances = list(body.get("Attendances"), "Attendances");
            for (Map<String, Object> a : attendances) {
                text(a, "ExamNo");
                id(a, "Id");
            }
            keep("Attendances", attendances, "Id");
            message = count = attendances.size();
        } else if (path.equals(MALPRACTICES)) {
            List<Map<String, Object>> malpractices = list(body.get("Malpractices"), "Malpractices");
            List<Map<String, Object>> images = body.get("MalpracticeImages") == null
                    ? new ArrayList<>() : list(body.get("MalpracticeImages"), "MalpracticeImages");
            for (Map<String, Object> m : malpractices) {
                text(m, "ExamNo");
                id(m, "Id");
            }
            for (Map<String, Object> image : images) {
                id(image, "Id");
                id(image, "MalpracticeId");
                if (image.get("Base64Images") != null) {
                    Base64.getDecoder().decode(text(image, "Base64Images"));
                }
            }
            keep("Malpractices", malpractices, "Id");
            keep("MalpracticeImages", images, "Id");
            message = count = malpractices.size();
        } else {
            count = 1;
            Object deviceId = body.get("Deviceid");
            if (deviceId instanceof String && !((String) deviceId).isEmpty()) {
                kept.get("DeviceTrackers").put(deviceId, body);
                message = new ArrayList<>(kept.get("DeviceTrackers").keySet()).indexOf(deviceId) + 1;
            } else {
                message = 0;
            }
        }
        posts.add(path.substring(1) + " " + count);
        if (file != null) {
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("Path", path);
            line.put("Body", body);
            Files.write(file, (Json.write(line) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return message;
    }

    private void keep(String kind, List<Map<String, Object>> records, String key) {
        for (Map<String, Object> record : records) {
            kept.get(kind).put(record.get(key), record);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value, String what) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException(what + " is not an object");
        }
        return (Map<String, Object>) value;
    }

    /** A list of objects; null entries are left out. */
    private static List<Map<String, Object>> list(Object value, String what) {
        if (!(value instanceof List)) {
            throw new IllegalArgumentException(what + " is not a list");
        }
        List<Map<String, Object>> records = new ArrayList<>();
        for (Object item : (List<?>) value) {
            if (item != null) {
                records.add(map(item, what + " item"));
            }
        }
        return records;
    }

    private static long id(Map<String, Object> record, String field) {
        Object value = record.get(field);
        if (!(value instanceof Long)) {
            throw new IllegalArgumentException(field + " is not a whole number");
        }
        return (Long) value;
    }

    private static String text(Map<String, Object> record, String field) {
        Object value = record.get(field);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException(field + " is not a string");
        }
        return (String) value;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ExamBodyServer PORT [FILE]");
            System.exit(2);
        }
        Path file = Paths.get(args.length > 1 ? args[1] : "exam-body-received.jsonl").toAbsolutePath();
        ExamBodyServer server = start(Integer.parseInt(args[0]), file);
        System.out.println("Exam body server at " + server.url() + " (attendance base " + server.url()
                + ", device tracker " + server.url() + DEVICE_TRACKER.substring(1) + "), appending records to " + file);
    }

    /** Reads and writes JSON: objects as maps, arrays as lists, whole numbers as Long, others as Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw json.error("trailing characters");
            }
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (peek('}')) {
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char e = s.charAt(i++);
                int at = "\"\\/bfnrt".indexOf(e);
                if (at >= 0) {
                    out.append("\"\\/\b\f\n\r\t".charAt(at));
                } else if (e == 'u' && i + 4 <= s.length()) {
                    try {
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad escape");
                    }
                    i += 4;
                } else {
                    throw error("bad escape");
                }
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error("expected '" + c + "'");
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Malformed JSON at " + i + ": " + what);
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String comma = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.append(comma);
                    write(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                    comma = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String comma = "";
                for (Object item : (List<?>) value) {
                    out.append(comma);
                    write(item, out);
                    comma = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
