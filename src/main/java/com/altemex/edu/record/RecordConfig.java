package com.altemex.edu.record;

/**
 * What a recording is made with: 16 kHz, the rate OpusEncoder encodes, unless set otherwise.
 */
public class RecordConfig {

    /**
     * It must be a rate AudioRecord accepts, or the recording fails with NO_MICROPHONE.
     */
    public int sampleRate = 16000;

    /**
     * Whether the recording stops by itself when the voice-activity detector hears speech end.
     */
    public boolean stopOnSpeechEnd = true;
}
