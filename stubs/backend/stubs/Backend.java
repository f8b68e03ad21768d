package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own backend server (and, on their paths, for Google's place search and
 * the bike-sharing service). It listens on this machine at the port R.string.network_port names
 * and answers each path from the seed data in stubs/seed/*.json and what the app posted to it.
 * Each area adds its paths with route(); answers are computed from the request.
 */
public class Backend {

    public static final int PORT = 8089;
    public static final String BASE = "http://localhost:" + PORT;

    /** A request as the handlers see it: the query, and the body as JSON when it is JSON. */
    public static class Request {
        public String method, path, text;
        public Map<String, String> query = new HashMap<>();
        public JSONObject body = new JSONObject();

        public String param(String name) {
            String value = query.get(name);
            return value != null ? value : body.optString(name, null);
        }
    }

    /** The answer: a JSONObject or JSONArray (JSON), a String (HTML or XML) or byte[] (file). */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** Thrown by a handler for an HTTP error status with a JSON body. */
    public static class Status extends RuntimeException {
        final int code;
        final JSONObject body;

        public Status(int code, JSONObject body) {
            super("" + code);
            this.code = code;
            this.body = body;
        }
    }

    static final TreeMap<String, Handler> routes = new TreeMap<>();
    static HttpServer server;

    /** Paths match exactly, or as the longest route that the path starts with. */
    public static void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public static synchronized void start() {
        if (server != null) return;
        CoreApi.register();
        AccountApi.register();
        PaymentApi.register();
        BikeZtlApi.register();
        QueueApi.register();
        ParkingApi.register();
        TransitApi.register();
        TicketsApi.register();
        TourismApi.register();
        // Another test sandbox of this JVM may hold the server already; another process waits.
        if (System.getProperty("stubs.backend") != null) return;
        try {
            for (int tries = 0; server == null; tries++) {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                } catch (BindException e) {
                    if (tries == 0) System.err.println("Backend: port " + PORT + " in use, waiting for it");
                    if (tries > 1200) throw e;
                    Thread.sleep(500);
                }
            }
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.createContext("/", Backend::serve);
            server.start();
            System.setProperty("stubs.backend", "" + PORT);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The seed file stubs/seed/NAME.json. */
    public static JSONObject seed(String name) {
        try {
            return new JSONObject(new String(Files.readAllBytes(seedFile(name + ".json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static File seedFile(String name) {
        return new File("stubs/seed", name);
    }

    static void serve(HttpExchange exchange) {
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            request.text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (request.text.trim().startsWith("{")) request.body = new JSONObject(request.text);

            Handler handler = routes.get(request.path);
            if (handler == null) {
                for (Map.Entry<String, Handler> entry : routes.descendingMap().entrySet()) {
                    if (request.path.startsWith(entry.getKey())) {
                        handler = entry.getValue();
                        break;
                    }
                }
            }
            Object answer;
            int code = 200;
            try {
                if (handler == null) throw new Status(404, error(404, "no path " + request.path));
                answer = handler.handle(request);
            } catch (Status status) {
                code = status.code;
                answer = status.body;
            }
            String type = "application/json; charset=utf-8";
            byte[] bytes;
            if (answer instanceof byte[]) {
                bytes = (byte[]) answer;
                type = request.path.endsWith(".png") ? "image/png" : "application/pdf";
            } else if (answer instanceof String) {
                bytes = ((String) answer).getBytes(StandardCharsets.UTF_8);
                type = ((String) answer).startsWith("<?xml") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8";
            } else {
                bytes = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A JSONObject of the given key, value pairs. */
    public static JSONObject json(Object... keyValues) {
        JSONObject jo = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) jo.put((String) keyValues[i], keyValues[i + 1]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return jo;
    }

    /** The answer the app reads as a refusal: {"error": {"code": .., "message": ..}}. */
    public static JSONObject error(int code, String message) {
        return json("error", json("code", code, "message", message));
    }

    public static JSONArray array(JSONObject seed, String key) {
        JSONArray array = seed.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }
}
