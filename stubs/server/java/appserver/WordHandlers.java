package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The server stand-in's words: the units of the books and their words (seed-words.json, under
 * "word_units" by grade_volume), with their audio and pictures among the server's files.
 */
class WordHandlers {

    static void register(final AppServer server) {
        // 117 (grade, volume): the book's units, of the user's edition; none for a book the server lacks
        server.handlers.put(117, params -> {
            JsonArray units = new JsonArray();
            JsonElement book = server.data.getAsJsonObject("word_units")
                    .get(AppServer.intParam(params, 0) + "_" + AppServer.intParam(params, 1));
            for (JsonElement element : book != null ? book.getAsJsonArray() : new JsonArray()) {
                JsonObject unit = new JsonObject();
                for (String key : new String[]{"unit_id", "unit_name"}) {
                    unit.add(key, element.getAsJsonObject().get(key));
                }
                unit.add("grade_id", params.get(0));
                unit.add("volume", params.get(1));
                unit.add("business_id", server.data.getAsJsonObject("user").get("business_id"));
                units.add(unit);
            }
            JsonObject info = new JsonObject();
            info.add("unit_data", units);
            return info;
        });
        // 118 (unit id): the unit's words, none for a unit the server lacks
        server.handlers.put(118, params -> {
            JsonObject unit = unit(server, AppServer.intParam(params, 0));
            JsonArray words = new JsonArray();
            for (JsonElement word : unit != null ? unit.getAsJsonArray("words") : new JsonArray()) {
                words.add(word(server, word.getAsJsonObject()));
            }
            return words;
        });
        // 110 (word ids): those words, in that order
        server.handlers.put(110, params -> {
            JsonArray words = new JsonArray();
            for (JsonElement id : params.get(0).getAsJsonArray()) {
                for (JsonObject unit : units(server)) {
                    for (JsonElement word : unit.getAsJsonArray("words")) {
                        if (word.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                            words.add(word(server, word.getAsJsonObject()));
                        }
                    }
                }
            }
            return words;
        });
        // 121 (unit id): the unit's test paper
        server.handlers.put(121, params -> {
            JsonObject unit = unit(server, AppServer.intParam(params, 0));
            if (unit == null) {
                throw new AppServer.BadRequest("no such unit");
            }
            return unit.get("paper_id");
        });
    }

    private static List<JsonObject> units(AppServer server) {
        List<JsonObject> units = new ArrayList<>();
        for (Map.Entry<String, JsonElement> book : server.data.getAsJsonObject("word_units").entrySet()) {
            for (JsonElement unit : book.getValue().getAsJsonArray()) {
                units.add(unit.getAsJsonObject());
            }
        }
        return units;
    }

    private static JsonObject unit(AppServer server, int unitId) {
        for (JsonObject unit : units(server)) {
            if (unit.get("unit_id").getAsInt() == unitId) {
                return unit;
            }
        }
        return null;
    }

    /** A word as the app reads it: its files' names become their addresses. */
    private static JsonObject word(AppServer server, JsonObject seed) {
        JsonObject word = seed.deepCopy();
        word.addProperty("audio_url", server.url() + "files/" + word.remove("audio").getAsString());
        word.addProperty("image_url", server.url() + "files/" + word.remove("image").getAsString());
        JsonArray urls = new JsonArray();
        for (JsonElement name : word.remove("sentence_audio").getAsJsonArray()) {
            urls.add(server.url() + "files/" + name.getAsString());
        }
        word.add("sentence_audio_url", urls);
        return word;
    }
}
