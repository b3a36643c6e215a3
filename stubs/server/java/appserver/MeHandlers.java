package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The server stand-in's answers for the me page, the settings and the web pages: the app's newest
 * version (24), what to share (27), the user's coupon and dubbing counts (173, 215), the
 * MiGu membership (255), config values with a tag (256), and the web pages under /web/ (each a
 * plain page with its title). "{server}" in the data stands for the server's address.
 */
class MeHandlers {

    static void register(AppServer server) {
        // 24: the newest version of the app
        server.handlers.put(24, params -> server.data.get("apk_version"));
        // 27 (kind): what to share, none for a kind the server lacks
        server.handlers.put(27, params -> {
            JsonElement share = server.data.getAsJsonObject("share").get(String.valueOf(AppServer.intParam(params, 0)));
            return share != null ? withAddress(server, share) : new JsonArray();
        });
        // 173: the user's coupons, counted
        server.handlers.put(173, params -> count("count", server.data.getAsJsonArray("coupons").size()));
        // 215: the user's dubbings, counted
        server.handlers.put(215, params -> count("dub_record_count", server.data.getAsJsonArray("dubbings").size()));
        // 255: the user's MiGu membership, the kind of their membership
        server.handlers.put(255, params -> {
            JsonObject member = server.data.getAsJsonObject("user").getAsJsonObject("memberInfo");
            return count("member_type", member != null ? member.get("member_type").getAsInt() : 0);
        });
        // 256 (key, tag): a config value by key, with the tag handed back; none for a key the server lacks
        server.handlers.put(256, params -> {
            String key = params.get(0).getAsString();
            JsonElement value = server.configValue(key);
            if (value == null) {
                return null;
            }
            JsonObject config = new JsonObject();
            config.addProperty("key_name", key);
            config.add("value", value);
            config.add("tag", params.get(1));
            return config;
        });
        server.http.createContext("/web/", exchange -> page(server, exchange));
    }

    private static JsonObject count(String name, int value) {
        JsonObject count = new JsonObject();
        count.addProperty(name, value);
        return count;
    }

    private static JsonElement withAddress(AppServer server, JsonElement element) {
        return JsonParser.parseString(element.toString().replace("{server}", server.url()));
    }

    /** A web page by its path under /web/: a plain page with its title; 404 for a page the server lacks. */
    private static void page(AppServer server, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/web/".length());
        JsonElement title;
        synchronized (server.data) {
            title = server.data.getAsJsonObject("web_pages").get(path);
        }
        if (title == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title.getAsString() + "</title></head>"
                + "<body><h1>" + title.getAsString() + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
