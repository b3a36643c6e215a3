/*
 * One Gson, built at class load and shared by every caller.
 */
package zhl.common.utils;

import com.google.gson.Gson;

/**
 * The app's one Gson.
 */
public class JsonHp {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
