package com.altemex.edu.record;

/**
 * A recorder as its callbacks see it.
 */
public interface RecordListener {

    /**
     * Returns at once. The recording ends after the current frame, and onStop follows on the
     * recorder's thread.
     */
    void stop();

    /**
     * Called on the recorder's own thread: onStart, then onAudioData and onVolume for each frame,
     * then onStop; or onError instead when the recording fails.
     */
    interface Callback {

        /**
         * @param pcm one frame of 16-bit mono PCM, OpusEncoder.FRAME_SIZE bytes
         * @param encoded the frame as an Opus packet
         */
        void onAudioData(RecordListener listener, byte[] pcm, byte[] encoded);

        /**
         * Nothing follows it. READ_FAILED comes after onStart; the other codes come without it.
         */
        void onError(RecordListener listener, RecordError error);

        /**
         * The configured rate.
         */
        void onStart(RecordListener listener, int sampleRate);

        /**
         * @param durationMs the length of the audio recorded
         */
        void onStop(RecordListener listener, int durationMs);

        /**
         * @param volume the last frame's loudness, 0 to 100
         */
        void onVolume(RecordListener listener, int volume);
    }
}
