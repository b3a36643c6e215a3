package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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

    /** Thrown by a handler for parameters it can't take (code 400), or a request it refuses (its code). */
    static class BadRequest extends RuntimeException {
        final int code;

        BadRequest(String message) {
            this(400, message);
        }

        BadRequest(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The seed data files, read in this order; each adds its top-level keys. */
    private static final String[] SEEDS = {"seed.json", "seed-student.json", "seed-words.json", "seed-me.json", "seed-homework.json", "seed-course.json"};

    final HttpServer http;
    final JsonObject data;
    final Map<Integer, Handler> handlers = new HashMap<>();

    private AppServer() throws IOException {
        data = new JsonObject();
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/request", this::onRequest);
        http.createContext("/files/", this::onFile);
        registerHandlers();
    }

    /** Starts a server on a free loopback port with the seed data. */
    public static AppServer start() throws IOException {
        AppServer server = new AppServer();
        server.http.start();
        return server;
    }

    /** Forgets what requests stored: back to the seed data. */
    public void reset() throws IOException {
        synchronized (data) {
            for (String key : new java.util.ArrayList<>(data.keySet())) {
                data.remove(key);
            }
            for (String name : SEEDS) {
                InputStream in = AppServer.class.getResourceAsStream(name);
                JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                in.close();
                for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
                    JsonElement old = data.get(entry.getKey());
                    if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                        // an object that an earlier seed file began: this file adds its members
                        for (Map.Entry<String, JsonElement> member : entry.getValue().getAsJsonObject().entrySet()) {
                            old.getAsJsonObject().add(member.getKey(), member.getValue());
                        }
                    } else {
                        data.add(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The data the server answers from; a test may change it. */
    public JsonObject data() {
        return data;
    }

    /** A test's own purchase: request 61 lists this feature code from now until the next reset. */
    public void grant(String code) {
        synchronized (data) {
            if (!data.has("purviews")) {
                data.add("purviews", new JsonArray());
            }
            data.getAsJsonArray("purviews").add(code);
        }
    }

    private void registerHandlers() {
        // 2: the user
        handlers.put(2, params -> data.get("user"));
        // 258: the score thresholds of each module
        handlers.put(258, params -> data.get("score_ratios"));
        // 144 (key): a config value, none for a key the server lacks; "{server}" in it is this server's address
        handlers.put(144, params -> {
            String key = params.get(0).getAsString();
            JsonElement value = configValue(key);
            if (value == null) {
                return null;
            }
            JsonObject config = new JsonObject();
            config.addProperty("key_name", key);
            config.add("value", value);
            return config;
        });
        // 189 (grade, volume): the editions of that book, none for a book the server lacks
        handlers.put(189, params -> {
            JsonElement editions = data.getAsJsonObject("editions").get(intParam(params, 0) + "_" + intParam(params, 1));
            return editions != null ? editions : new JsonArray();
        });
        // 190 (the user's choice of book): stored on the user
        handlers.put(190, params -> {
            JsonObject choice = objectParam(params, 0);
            JsonObject user = data.getAsJsonObject("user");
            user.add("grade_id", choice.get("grade"));
            user.add("volume", choice.get("volume"));
            user.add("business_id", choice.get("businessId"));
            user.add("business_name", choice.get("businessName"));
            user.add("exercise_type", choice.get("exerciseType"));
            user.add("exercise_name", choice.get("exerciseName"));
            return null;
        });
        // 61 (grade, volume): the features the user has bought; none unless a test grants one
        handlers.put(61, params -> {
            intParam(params, 0);
            intParam(params, 1);
            return data.has("purviews") ? data.get("purviews") : new JsonArray();
        });
        // 108 (lesson result, score type, ratio in percent): the user's last result of the lesson,
        // kept by lesson id with the type and ratio it was scored under
        handlers.put(108, params -> {
            JsonObject result = objectParam(params, 0).deepCopy();
            result.add("score_type", params.get(1));
            result.addProperty("ratio", intParam(params, 2));
            if (!data.has("lesson_results")) {
                data.add("lesson_results", new JsonObject());
            }
            data.getAsJsonObject("lesson_results").add(String.valueOf(result.get("lesson_id").getAsInt()), result);
            return null;
        });
        // 104, 102, 101, 103 (grade, volume, book type, exercise type): a book's version, files,
        // pages and contents; no version for a book the server lacks
        handlers.put(104, params -> {
            JsonObject book = book(params);
            if (book == null) {
                return null;
            }
            JsonObject version = bookKey(params);
            version.add("publish_version", book.get("publish_version"));
            return version;
        });
        handlers.put(102, params -> {
            JsonArray files = new JsonArray();
            for (JsonElement element : bookPart(params, "files")) {
                JsonObject file = element.getAsJsonObject().deepCopy();
                file.addProperty("url", url() + "files/" + file.remove("name").getAsString());
                files.add(file);
            }
            return files;
        });
        handlers.put(101, params -> bookPart(params, "pages"));
        handlers.put(103, params -> {
            JsonArray contents = new JsonArray();
            for (JsonElement element : bookPart(params, "contents")) {
                JsonObject content = bookKey(params);
                for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                    content.add(field.getKey(), field.getValue());
                }
                contents.add(content);
            }
            return contents;
        });
        PushHandlers.register(this);
        StudentHandlers.register(this);
        WordHandlers.register(this);
        MeHandlers.register(this);
        HomeworkHandlers.register(this);
        CourseHandlers.register(this);
        NewHomeworkHandlers.register(this);
    }

    /** A config value; "{server}" in it stands for this server's address. */
    JsonElement configValue(String key) {
        JsonElement value = data.getAsJsonObject("config").get(key);
        return value != null && value.isJsonPrimitive() ? new JsonPrimitive(value.getAsString().replace("{server}", url())) : value;
    }

    private JsonObject book(JsonArray params) {
        String key = intParam(params, 0) + "_" + intParam(params, 1) + "_" + intParam(params, 2) + "_" + intParam(params, 3);
        return data.getAsJsonObject("books").getAsJsonObject(key);
    }

    private JsonArray bookPart(JsonArray params, String part) {
        JsonObject book = book(params);
        if (book == null) {
            throw new BadRequest("no such book");
        }
        return book.getAsJsonArray(part);
    }

    /** The book's key fields; book data is always of business 2. */
    private static JsonObject bookKey(JsonArray params) {
        JsonObject key = new JsonObject();
        key.addProperty("grade_id", intParam(params, 0));
        key.addProperty("volume", intParam(params, 1));
        key.addProperty("book_type", intParam(params, 2));
        key.addProperty("exercise_type", intParam(params, 3));
        key.addProperty("business_id", 2);
        return key;
    }

    static JsonObject objectParam(JsonArray params, int index) {
        try {
            return params.get(index).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new BadRequest("parameter " + index + " must be an object");
        }
    }

    private void onFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        InputStream in = name.contains("/") ? null : AppServer.class.getResourceAsStream("files/" + name);
        if (in == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = readAll(in);
        in.close();
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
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
            JsonObject body = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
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
            reply.addProperty("code", e.code);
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
