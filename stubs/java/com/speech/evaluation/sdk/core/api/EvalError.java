package com.speech.evaluation.sdk.core.api;

/**
 * Stands in for the speech-evaluation engine's error (the engine can't be had here): why a
 * recording was not scored.
 */
public class EvalError {

    /** The request has no user: the engine refuses an unauthorised user. */
    public static final int UNAUTHORISED = -1001;

    /** The request has no words to score against or no sample rate. */
    public static final int BAD_REQUEST = -2001;

    /** The audio file is missing or can't be read. */
    public static final int AUDIO_UNREADABLE = -2002;

    /** The recording holds no audio (less than one 20 ms frame). */
    public static final int AUDIO_EMPTY = -2003;

    public int code;

    public String message;

    EvalError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
