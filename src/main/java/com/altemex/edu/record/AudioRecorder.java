package com.altemex.edu.record;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Records 16-bit mono PCM from the microphone on its own thread, one OpusEncoder.FRAME_SIZE frame
 * at a time: each frame is encoded with OpusEncoder, its loudness reported as the volume, and
 * given to the voice-activity detector, whose speech end stops the recording when the config says
 * so. Made by RecorderFactory.
 */
public class AudioRecorder implements RecordListener {

    /**
     * The microphone serves one recording at a time, so recorders take turns: a new recorder
     * starts once the one before it has ended.
     */
    private static final Object ENCODER_LOCK = new Object();

    private final Context context;

    private final RecordConfig config;

    private final RecordListener.Callback callback;

    /**
     * Set by stop() on the caller's thread and by the loop at speech end; volatile so the
     * recorder's thread sees the change.
     */
    private volatile boolean stopped;

    /**
     * Package-private: recorders come from RecorderFactory.create, which also starts them.
     */
    AudioRecorder(Context context, RecordConfig config, RecordListener.Callback callback) {
        this.context = context;
        this.config = config;
        this.callback = callback;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is held for the whole recording, callbacks included. A second
                // recorder's thread waits here until the first has sent onStop or onError.
                synchronized (ENCODER_LOCK) {
                    record();
                }
            }
        }, "AudioRecorder").start();
    }

    /**
     * Ends the recording after the frame being read; onStop follows on the recorder's thread.
     */
    @Override
    public void stop() {
        stopped = true;
    }

    private void record() {
        // Nothing is opened yet, so this error needs no release.
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(this, new RecordError(RecordError.NO_PERMISSION, "RECORD_AUDIO is not granted"));
            return;
        }
        OpusEncoder.VadDetector vad;
        try {
            // The detector counts samples: a FRAME_SIZE-byte 16-bit frame holds FRAME_SIZE / 2 of
            // them.
            vad = new OpusEncoder.VadDetector(config.sampleRate, OpusEncoder.FRAME_SIZE / 2);
        } catch (OpusEncoder.VadCreateException e) {
            callback.onError(this, new RecordError(RecordError.NO_ENCODER, "the voice-activity detector was not made"));
            return;
        } catch (LinkageError e) {
            // The native library is missing or already held by another class loader.
            callback.onError(this, new RecordError(RecordError.NO_ENCODER, "no native library: " + e));
            return;
        }
        // Opened after the detector, so each failure from here releases what was made before it.
        AudioRecord microphone = openMicrophone();
        if (microphone == null) {
            vad.release();
            callback.onError(this, new RecordError(RecordError.NO_MICROPHONE, "the microphone did not start"));
            return;
        }
        OpusEncoder encoder = new OpusEncoder();
        // Reused for every frame; each packet handed on is a copy of its first length bytes.
        byte[] packet = new byte[OpusEncoder.FRAME_SIZE];
        long frames = 0;
        boolean failed = false;
        // Sent only once the microphone is recording; none of the errors above is preceded by
        // onStart.
        callback.onStart(this, config.sampleRate);
        try {
            while (!stopped) {
                // A new array for each frame, because the callback is handed the array itself.
                byte[] frame = new byte[OpusEncoder.FRAME_SIZE];
                int read = readFrame(microphone, frame);
                if (read < 0) {
                    failed = true;
                    break;
                }
                // A frame cut short by stop() is dropped.
                if (read < frame.length) {
                    continue;
                }
                frames++;
                int length = encoder.encodeFrame(frame, packet);
                // A negative encoder result is passed on as an empty packet.
                callback.onAudioData(this, frame, Arrays.copyOf(packet, Math.max(length, 0)));
                callback.onVolume(this, volume(frame));
                // Speech end ends the loop after this frame, as stop() would, but only when
                // stopOnSpeechEnd is set.
                if (vad.detect(frame, frame.length) == OpusEncoder.VadDetector.RESULT_SPEECH_END && config.stopOnSpeechEnd) {
                    stopped = true;
                }
            }
        } finally {
            // Runs even when a callback throws, so the microphone and the native handles are
            // released.
            microphone.stop();
            microphone.release();
            vad.release();
            encoder.destroy();
        }
        if (failed) {
            callback.onError(this, new RecordError(RecordError.READ_FAILED, "reading the microphone failed"));
        } else {
            // frames is long, so the product can't overflow before the division. For example,
            // 16000 samples at 16000 Hz give 1000 ms. Dropped partial frames don't count.
            callback.onStop(this, (int) (frames * OpusEncoder.FRAME_SIZE / 2 * 1000 / config.sampleRate));
        }
    }

    /**
     * The microphone, recording; null when it can't be had (no such rate, held by another app,
     * not allowed).
     */
    private AudioRecord openMicrophone() {
        // Negative when the rate or format is unsupported.
        int minSize = AudioRecord.getMinBufferSize(config.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minSize <= 0) {
            return null;
        }
        AudioRecord microphone;
        try {
            // The buffer holds at least four frames, or more if the device needs more.
            microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, OpusEncoder.FRAME_SIZE * 4));
        } catch (IllegalArgumentException e) {
            return null;
        }
        // A rejected configuration leaves the recorder uninitialized rather than throwing.
        if (microphone.getState() == AudioRecord.STATE_INITIALIZED) {
            try {
                microphone.startRecording();
            } catch (IllegalStateException e) {
                // Left to the check below.
            }
            if (microphone.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                return microphone;
            }
        }
        microphone.release();
        return null;
    }

    /**
     * Fills the frame unless stopped first; returns the bytes read, or AudioRecord's negative error.
     */
    private int readFrame(AudioRecord microphone, byte[] frame) {
        int filled = 0;
        // read may return fewer bytes than asked, so this loops until the frame is full.
        while (filled < frame.length && !stopped) {
            int read = microphone.read(frame, filled, frame.length - filled);
            if (read < 0) {
                return read;
            }
            filled += read;
        }
        return filled;
    }

    /**
     * The frame's loudness from its energy: -60 dBFS and below is 0, full scale 100.
     */
    private static int volume(byte[] frame) {
        long energy = 0;
        // Samples are little-endian: the low byte is masked, and the high byte keeps its sign
        // through the short cast.
        for (int i = 0; i + 1 < frame.length; i += 2) {
            int sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
            // A sample squared is at most 2^30, which fits in int; only the sum needs long.
            energy += sample * sample;
        }
        // The mean is taken over samples, not bytes.
        double rms = Math.sqrt(energy / (frame.length / 2.0));
        // A silent frame returns 0 without taking the log of zero.
        if (rms < 1) {
            return 0;
        }
        double db = 20 * Math.log10(rms / 32768);
        // For example, rms 328 is about -40 dBFS, which gives (-40 + 60) * 100 / 60 = 33.
        return (int) Math.max(0, Math.min(100, (db + 60) * 100 / 60));
    }
}
