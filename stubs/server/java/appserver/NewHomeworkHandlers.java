package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The server stand-in's lesson items of a homework (items of its read_text_list whose
 * homework_item_type, not 0, says to read or recite a lesson): the rounds done of an item (240),
 * a round's result kept in its place among them (249), and the item handed in once (250).
 */
class NewHomeworkHandlers {

    static void register(final AppServer server) {
        // 240 (homework, lesson, 0, item type): the item's rounds done, in their order
        server.handlers.put(240, params -> {
            AppServer.intParam(params, 2);
            return rounds(server, AppServer.intParam(params, 0), AppServer.intParam(params, 1), AppServer.intParam(params, 3));
        });
        // 249 (a round's result): it takes the place of the round of the same number, or comes after the others
        server.handlers.put(249, params -> {
            JsonObject round = AppServer.objectParam(params, 0);
            JsonArray rounds = rounds(server, round.get("homework_id").getAsInt(), round.get("lesson_id").getAsInt(),
                    round.get("homework_item_type").getAsInt());
            for (int i = 0; i < rounds.size(); i++) {
                if (rounds.get(i).getAsJsonObject().get("current_read_count").equals(round.get("current_read_count"))) {
                    rounds.set(i, round);
                    return null;
                }
            }
            rounds.add(round);
            return null;
        });
        // 250 (homework, lesson, item type): the item is handed in, once, with a round done
        server.handlers.put(250, params -> {
            int homeworkId = AppServer.intParam(params, 0);
            int lessonId = AppServer.intParam(params, 1);
            int type = AppServer.intParam(params, 2);
            JsonObject item = item(server, homeworkId, lessonId, type);
            if (item.has("if_finished") && item.get("if_finished").getAsInt() == 1) {
                throw new AppServer.BadRequest(2, "作业已经提交过了");
            }
            if (rounds(server, homeworkId, lessonId, type).size() == 0) {
                throw new AppServer.BadRequest("nothing done");
            }
            item.addProperty("if_finished", 1);
            return null;
        });
    }

    /** The rounds done of the item, kept in the data by homework, lesson and item type. */
    private static JsonArray rounds(AppServer server, int homeworkId, int lessonId, int type) {
        item(server, homeworkId, lessonId, type);
        if (!server.data.has("lesson_rounds")) {
            server.data.add("lesson_rounds", new JsonObject());
        }
        JsonObject all = server.data.getAsJsonObject("lesson_rounds");
        String key = homeworkId + "_" + lessonId + "_" + type;
        if (!all.has(key)) {
            all.add(key, new JsonArray());
        }
        return all.getAsJsonArray(key);
    }

    private static JsonObject item(AppServer server, int homeworkId, int lessonId, int type) {
        for (JsonElement homework : server.data.getAsJsonArray("homework")) {
            JsonObject found = homework.getAsJsonObject();
            if (found.get("home_work_id").getAsInt() == homeworkId && found.has("read_text_list")) {
                for (JsonElement item : found.getAsJsonArray("read_text_list")) {
                    JsonObject text = item.getAsJsonObject();
                    if (type != 0 && text.has("lesson_id") && text.get("lesson_id").getAsInt() == lessonId
                            && text.has("homework_item_type") && text.get("homework_item_type").getAsInt() == type) {
                        return text;
                    }
                }
            }
        }
        throw new AppServer.BadRequest("no lesson " + lessonId + " of type " + type + " in homework " + homeworkId);
    }
}
