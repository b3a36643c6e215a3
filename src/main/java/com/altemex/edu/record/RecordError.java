package com.altemex.edu.record;

/**
 * Why a recording failed; reaches RecordListener.Callback.onError.
 */
public class RecordError {

    /** The app lacks the RECORD_AUDIO permission. */
    public static final int NO_PERMISSION = -1;

    /** The microphone could not be opened or started. */
    public static final int NO_MICROPHONE = -2;

    /** The voice-activity detector or the encoder could not be made (e.g. no native library). */
    public static final int NO_ENCODER = -3;

    /** Reading the microphone failed while recording. */
    public static final int READ_FAILED = -4;

    /**
     * One of the negative constants above.
     */
    public int code;

    public String message;

    /**
     * Only the recorder makes errors; callers receive them through onError.
     */
    RecordError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
