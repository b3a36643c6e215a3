package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The server stand-in's homework: the list, newest first, 15 a page (17: the first page, 18: the
 * page asked for), its days given in the seed relative to today; and the parts handed in, kept on
 * the homework: a text read aloud (126) and recited texts with their scores (111).
 */
class HomeworkHandlers {
    private static final int PAGE_SIZE = 15;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    static void register(final AppServer server) {
        AppServer.Handler list = params -> {
            int page = AppServer.intParam(params, 0);
            JsonArray all = server.data.getAsJsonArray("homework");
            JsonArray result = new JsonArray();
            long now = System.currentTimeMillis();
            for (int i = page * PAGE_SIZE; i >= 0 && i < all.size() && i < (page + 1) * PAGE_SIZE; i++) {
                JsonObject homework = all.get(i).getAsJsonObject().deepCopy();
                homework.addProperty("begin_time", now + homework.remove("begin_day").getAsInt() * DAY);
                homework.addProperty("end_time", now + homework.remove("end_day").getAsInt() * DAY);
                homework.addProperty("now_time", now);
                if (!homework.has("hand_written_work_content")) {
                    homework.addProperty("hand_written_work_content", "");
                }
                result.add(homework);
            }
            return result;
        };
        server.handlers.put(17, list);
        server.handlers.put(18, list);
        // 126 (homework, text, last flag): the text is read the rounds it asks for
        server.handlers.put(126, params -> {
            part(server, params, "read_text_list", AppServer.intParam(params, 1)).addProperty("if_finished", 1);
            AppServer.intParam(params, 2);
            return null;
        });
        // 111 (homework, recited texts, their scores, last flag): the texts are handed in
        server.handlers.put(111, params -> {
            JsonArray ids = params.get(1).getAsJsonArray();
            JsonArray scores = params.get(2).getAsJsonArray();
            for (int i = 0; i < ids.size(); i++) {
                JsonObject text = part(server, params, "recite_text_list", ids.get(i).getAsInt());
                text.addProperty("if_finished", 1);
                text.add("score", scores.get(i));
            }
            AppServer.intParam(params, 3);
            return null;
        });
    }

    /** The part of that id in the list of the homework that the first parameter names. */
    private static JsonObject part(AppServer server, JsonArray params, String list, int id) {
        int homeworkId = AppServer.intParam(params, 0);
        for (JsonElement homework : server.data.getAsJsonArray("homework")) {
            JsonObject found = homework.getAsJsonObject();
            if (found.get("home_work_id").getAsInt() == homeworkId && found.has(list)) {
                for (JsonElement part : found.getAsJsonArray(list)) {
                    if (part.getAsJsonObject().get("id").getAsInt() == id) {
                        return part.getAsJsonObject();
                    }
                }
            }
        }
        throw new AppServer.BadRequest("no such part " + id + " of homework " + homeworkId);
    }
}
