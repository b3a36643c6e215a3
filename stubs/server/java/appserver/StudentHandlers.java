package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * The server stand-in's pupils' pages (149, 150, 166, 174), praise (156), a lesson for a PK (159)
 * and a spoken lesson's sentences (106), from seed-student.json and what earlier requests stored.
 * The logged-in user is the data's "user".
 */
class StudentHandlers {
    private static final int RECORDS_PER_PAGE = 10;

    static void register(final AppServer server) {
        // 149 (uid): the pupil's header, with the praise counted from who praised
        server.handlers.put(149, params -> {
            JsonObject student = student(server, params);
            JsonObject info = new JsonObject();
            for (String field : new String[]{"real_name", "school_name", "class_name", "gold", "pk_win_count", "pk_lost_count", "pk_draw_count"}) {
                info.add(field, student.get(field));
            }
            info.addProperty("avatar_url", fileUrl(server, student.get("avatar")));
            JsonArray praisers = new JsonArray();
            for (JsonElement praiser : student.getAsJsonArray("praised_by")) {
                JsonObject user = new JsonObject();
                user.addProperty("avatar_url", fileUrl(server, server.data.getAsJsonObject("students").getAsJsonObject(praiser.getAsString()).get("avatar")));
                praisers.add(user);
            }
            info.addProperty("praise_count", praisers.size());
            info.addProperty("if_has_praise", student.getAsJsonArray("praised_by").contains(userId(server)) ? 1 : 0);
            info.add("praise_user_list", praisers);
            return info;
        });
        // 150 (uid, page): the pupil's challenge recordings, newest first, a page at a time
        server.handlers.put(150, params -> {
            JsonArray records = student(server, params).getAsJsonArray("records");
            JsonArray page = new JsonArray();
            for (int i = AppServer.intParam(params, 1) * RECORDS_PER_PAGE; i < records.size() && page.size() < RECORDS_PER_PAGE; i++) {
                JsonObject record = records.get(i).getAsJsonObject().deepCopy();
                JsonArray urls = new JsonArray();
                for (JsonElement name : record.remove("audio").getAsJsonArray()) {
                    urls.add(fileUrl(server, name));
                }
                record.add("audio_url", urls);
                page.add(record);
            }
            return page;
        });
        // 166 (uid): the gifts the pupil received, by kind
        server.handlers.put(166, params -> {
            JsonArray gifts = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : student(server, params).getAsJsonObject("gifts").entrySet()) {
                JsonObject kind = server.data.getAsJsonObject("gift_kinds").getAsJsonObject(entry.getKey());
                JsonObject gift = new JsonObject();
                gift.addProperty("id", Long.parseLong(entry.getKey()));
                gift.add("number", entry.getValue());
                gift.addProperty("image_url", fileUrl(server, kind.get("icon")));
                gift.add("dynamic_image_id", kind.get("image_id"));
                gift.addProperty("dynamic_image_url", fileUrl(server, kind.get("image")));
                gifts.add(gift);
            }
            return gifts;
        });
        // 174 (uid): the stars teachers gave the pupil this term
        server.handlers.put(174, params -> {
            JsonObject count = new JsonObject();
            count.add("term_star_count", student(server, params).get("term_stars"));
            return count;
        });
        // 156 (uid, 1 praise | 2 take back, target kind, reference): the user's praise of the pupil
        server.handlers.put(156, params -> {
            JsonArray praisedBy = student(server, params).getAsJsonArray("praised_by");
            int action = AppServer.intParam(params, 1);
            AppServer.intParam(params, 2);
            AppServer.intParam(params, 3);
            praisedBy.remove(userId(server));
            if (action == 1) {
                praisedBy.add(userId(server));
            } else if (action != 2) {
                throw new AppServer.BadRequest("unknown praise action " + action);
            }
            return null;
        });
        // 159 (uid): a lesson for a PK, the first lesson the pupil passed that the server holds; 0 for none
        server.handlers.put(159, params -> {
            JsonObject course = new JsonObject();
            course.addProperty("course_id", 0);
            for (JsonElement lesson : student(server, params).getAsJsonArray("passed_lessons")) {
                if (server.data.getAsJsonObject("lessons").has(lesson.getAsString())) {
                    course.add("course_id", lesson);
                    break;
                }
            }
            return course;
        });
        // 106 (lesson id): the lesson's sentences with their standard audio; none for a lesson the server lacks
        server.handlers.put(106, params -> {
            int lessonId = AppServer.intParam(params, 0);
            JsonArray sentences = new JsonArray();
            JsonElement stored = server.data.getAsJsonObject("lessons").get(String.valueOf(lessonId));
            if (stored != null) {
                for (JsonElement element : stored.getAsJsonArray()) {
                    JsonObject sentence = element.getAsJsonObject().deepCopy();
                    sentence.addProperty("lesson_id", lessonId);
                    sentence.addProperty("standard_audio_url", fileUrl(server, sentence.remove("audio")));
                    sentences.add(sentence);
                }
            }
            return sentences;
        });
    }

    private static JsonObject student(AppServer server, JsonArray params) {
        JsonObject student = server.data.getAsJsonObject("students").getAsJsonObject(String.valueOf(AppServer.intParam(params, 0)));
        if (student == null) {
            throw new AppServer.BadRequest("no such pupil");
        }
        return student;
    }

    private static JsonPrimitive userId(AppServer server) {
        return new JsonPrimitive(server.data.getAsJsonObject("user").get("user_id").getAsLong());
    }

    private static String fileUrl(AppServer server, JsonElement name) {
        return name == null || name.isJsonNull() ? null : server.url() + "files/" + name.getAsString();
    }
}
