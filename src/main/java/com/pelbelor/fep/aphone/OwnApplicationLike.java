package com.pelbelor.fep.aphone;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.PrefKeys;

/**
 * The application's delegate (OwnApplication hands its start on to it); it keeps the logged-in
 * user, which outlives a restart.
 */
public class OwnApplicationLike {
    /**
     * Used for both reading and saving; changing it loses the stored login.
     */
    private static final String USER_INFO_KEY = "KEY_USER_INFO";

    /**
     * Null until onCreate has run.
     */
    private static Application instance;
    private static UserEntity userInfo;

    public static void onCreate(Application application) {
        instance = application;
        // Downloaded pictures are kept and transcoded in Java: Fresco's native memory and
        // transcoder need native libraries that the app's host here (Robolectric) lacks.
        Fresco.initialize(application, ImagePipelineConfig.newBuilder(application)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
        // Restores the stored login after a restart. When nothing is stored it is null, and
        // isLoggedIn is false.
        userInfo = (UserEntity) PrefKeys.readObject(application, USER_INFO_KEY);
    }

    public static Context getOauthApplicationContext() {
        return instance;
    }

    /**
     * The logged-in user; an empty one when nobody is logged in.
     */
    public static UserEntity getUserInfo() {
        // A new empty user on each call while logged out, so changes to it are not kept.
        return userInfo != null ? userInfo : new UserEntity();
    }

    public static long getUserId() {
        // Taken from the empty user when nobody is logged in.
        return getUserInfo().user_id;
    }

    public static boolean isLoggedIn() {
        return userInfo != null;
    }

    public static void loginUser(UserEntity user) {
        // Kept both in memory and in preferences, so the login survives a restart.
        userInfo = user;
        PrefKeys.saveObject(instance, USER_INFO_KEY, user);
    }

    public static void loginOut(Context context) {
        // Clears both the memory and the stored copy.
        userInfo = null;
        PrefKeys.saveObject(context, USER_INFO_KEY, null);
    }
}
