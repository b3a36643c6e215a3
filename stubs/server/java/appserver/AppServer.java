package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's server (it can't be had here): a small HTTP server on loopback that
 * answers the app's requests ({"type":N,"params":[...]} posted to /request) from a seed data file
 * and from what earlier requests stored. An unknown type or bad parameters get an error reply.
 */
public class AppServer {

    /** One request type: computes the reply's data from the request's parameters. */
    interface Handler {
        JsonElement handle(JsonArray params);
    }

    /** Thrown by a handler for parameters it can't take. */
    static class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    private final HttpServer http;
    private final JsonObject data;
    private final Map<Integer, Handler> handlers = new HashMap<>();

    private AppServer(JsonObject seed) throws IOException {
        data = seed;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/request", this::onRequest);
        registerHandlers();
    }

    /** Starts a server on a free loopback port with the seed data. */
    public static AppServer start() throws IOException {
        InputStream in = AppServer.class.getResourceAsStream("seed.json");
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        in.close();
        AppServer server = new AppServer(seed);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The data the server answers from; a test may change it. */
    public JsonObject data() {
        return data;
    }

    public void stop() {
        http.stop(0);
    }

    private void registerHandlers() {
        // 2: the user
        handlers.put(2, params -> data.get("user"));
        // 258: the score thresholds of each module
        handlers.put(258, params -> data.get("score_ratios"));
    }

    static int intParam(JsonArray params, int index) {
        try {
            return params.get(index).getAsInt();
        } catch (RuntimeException e) {
            throw new BadRequest("parameter " + index + " must be a number");
        }
    }

    private void onRequest(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            JsonObject body = JsonParser.parseString(readAll(exchange.getRequestBody())).getAsJsonObject();
            int type = body.get("type").getAsInt();
            JsonArray params = body.has("params") ? body.getAsJsonArray("params") : new JsonArray();
            Handler handler = handlers.get(type);
            if (handler == null) {
                reply.addProperty("code", 404);
                reply.addProperty("message", "unknown request type " + type);
            } else {
                JsonElement result;
                synchronized (data) {
                    result = handler.handle(params);
                }
                reply.addProperty("code", 0);
                reply.addProperty("message", "ok");
                reply.add("data", result == null ? JsonNull.INSTANCE : result.deepCopy());
            }
        } catch (BadRequest e) {
            reply.addProperty("code", 400);
            reply.addProperty("message", e.getMessage());
        } catch (RuntimeException e) {
            reply.addProperty("code", 400);
            reply.addProperty("message", "bad request");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
