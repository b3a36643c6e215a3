package com.pelbelor.fep.aphone.util.media;

/**
 * The app's audio player as the screens drive it: one span of a file at a time.
 */
public interface MediaPlayerController {

    /**
     * Start, pause, stop and the natural end of a span come as separate events.
     */
    interface PlayerListener {
        void onPlayFinish();

        void onPlayStart();

        void onPlayPause();

        void onPlayStop();
    }

    void addListener(PlayerListener listener);

    void removeListener(PlayerListener listener);

    /** Plays the file from startMs to endMs (to its end for endMs 0 or less). */
    void play(String path, int startMs, int endMs);

    boolean isPlaying();

    /** The span's length in ms, -1 when nothing is loaded. */
    int getDuration();

    /** The position within the span in ms. */
    int getCurrentPosition();

    void pause();

    void resume();

    void stop();

    void release();

    /** Playback speed, 1 is normal. */
    void setSpeed(float speed);

    float getSpeed();
}
