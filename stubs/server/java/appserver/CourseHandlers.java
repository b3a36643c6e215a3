package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The stand-in's course route (seed-course.json): catalogs and their levels, the book of a lesson,
 * a level's results and gold, a catalog's treasure box, and homework done on a course lesson.
 */
class CourseHandlers {

    static void register(final AppServer server) {
        final JsonObject data = server.data;
        // 221 (study guide id, the catalog's id): the catalog, none for an id the server lacks
        server.handlers.put(221, params -> {
            JsonObject catalog = data.getAsJsonObject("catalogs").getAsJsonObject(String.valueOf(AppServer.intParam(params, 0)));
            if (catalog == null) {
                return null;
            }
            JsonObject reply = catalog.deepCopy();
            reply.remove("resources");
            reply.remove("box_status");
            return reply;
        });
        // 231 (catalog id, course type): the catalog's levels and the state of its box
        server.handlers.put(231, params -> {
            JsonObject catalog = catalog(data, params);
            AppServer.intParam(params, 1);
            JsonArray levels = new JsonArray();
            for (JsonElement element : catalog.getAsJsonArray("resources")) {
                JsonObject level = element.getAsJsonObject().deepCopy();
                level.add("catalog_id", catalog.get("catalog_id"));
                levels.add(level);
            }
            JsonObject reply = new JsonObject();
            reply.add("box_status", catalog.get("box_status"));
            reply.add("catalog_resource_list", levels);
            return reply;
        });
        // 232 (catalog id): the first level never finished; with none, the catalog is passed and its
        // box opens
        server.handlers.put(232, params -> {
            JsonObject catalog = catalog(data, params);
            JsonObject box = new JsonObject();
            for (JsonElement level : catalog.getAsJsonArray("resources")) {
                if (level.getAsJsonObject().get("get_gold").getAsInt() < 0) {
                    box.addProperty("box_status", 0);
                    box.add("unfinish_module", level.getAsJsonObject().get("module_id"));
                    return box;
                }
            }
            catalog.addProperty("box_status", 1);
            box.addProperty("box_status", 1);
            return box;
        });
        // 194 (lesson id): the text book (exercise type 0) that holds the lesson, none if no book does
        server.handlers.put(194, params -> {
            int lesson = AppServer.intParam(params, 0);
            for (Map.Entry<String, JsonElement> book : data.getAsJsonObject("books").entrySet()) {
                String[] key = book.getKey().split("_");
                if (!key[3].equals("0")) {
                    continue;
                }
                for (JsonElement page : book.getValue().getAsJsonObject().getAsJsonArray("pages")) {
                    for (JsonElement region : page.getAsJsonObject().getAsJsonArray("click_data")) {
                        if (region.getAsJsonObject().get("lesson_id").getAsInt() == lesson) {
                            JsonObject reply = new JsonObject();
                            reply.addProperty("grade_id", Integer.parseInt(key[0]));
                            reply.addProperty("volum", Integer.parseInt(key[1]));
                            reply.addProperty("book_type", Integer.parseInt(key[2]));
                            reply.addProperty("lesson_id", lesson);
                            return reply;
                        }
                    }
                }
            }
            return null;
        });
        // 197 (lesson result, ratio in percent, module id): the level's last result
        server.handlers.put(197, params -> {
            JsonObject result = AppServer.objectParam(params, 0).deepCopy();
            result.addProperty("ratio", AppServer.intParam(params, 1));
            keep(data, "course_results", AppServer.intParam(params, 2), result);
            return null;
        });
        // 198 (module id, score, stars, index): the level's gold by its stars (all of it for 3),
        // kept on the level as collected unless it had more
        server.handlers.put(198, params -> {
            JsonObject level = level(data, AppServer.intParam(params, 0));
            AppServer.intParam(params, 1);
            AppServer.intParam(params, 3);
            int stars = Math.max(0, Math.min(AppServer.intParam(params, 2), 3));
            int gold = level.get("gold").getAsInt() * stars / 3;
            level.addProperty("get_gold", Math.max(gold, level.get("get_gold").getAsInt()));
            JsonObject reply = new JsonObject();
            reply.addProperty("gold", gold);
            return reply;
        });
        // 237 (a course lesson's homework result): kept by homework id
        server.handlers.put(237, params -> {
            JsonObject result = AppServer.objectParam(params, 0);
            keep(data, "homework_results", result.get("homework_id").getAsInt(), result.deepCopy());
            return null;
        });
    }

    private static JsonObject catalog(JsonObject data, JsonArray params) {
        JsonObject catalog = data.getAsJsonObject("catalogs").getAsJsonObject(String.valueOf(AppServer.intParam(params, 0)));
        if (catalog == null) {
            throw new AppServer.BadRequest("no such catalog");
        }
        return catalog;
    }

    private static JsonObject level(JsonObject data, int moduleId) {
        for (Map.Entry<String, JsonElement> catalog : data.getAsJsonObject("catalogs").entrySet()) {
            for (JsonElement level : catalog.getValue().getAsJsonObject().getAsJsonArray("resources")) {
                if (level.getAsJsonObject().get("module_id").getAsInt() == moduleId) {
                    return level.getAsJsonObject();
                }
            }
        }
        throw new AppServer.BadRequest("no such module");
    }

    private static void keep(JsonObject data, String name, int id, JsonObject value) {
        if (!data.has(name)) {
            data.add(name, new JsonObject());
        }
        data.getAsJsonObject(name).add(String.valueOf(id), value);
    }
}
