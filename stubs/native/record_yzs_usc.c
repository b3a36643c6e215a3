/*
 * A stand-in for the recording SDK's native library, librecord_yzs_usc.so, which can't be had
 * here. It gives com.altemex.edu.record.OpusEncoder its six native methods:
 * - encode: one frame of 16 kHz mono 16-bit PCM (FRAME_SIZE 640 bytes = 320 samples, 20 ms),
 *   handed on to Debian's libopus;
 * - vad: a plain energy rule. A frame is loud when its mean square passes LOUD_LEVEL squared;
 *   speech starts after SPEECH_START_MS of loud frames in a row and ends after SPEECH_END_MS of
 *   quiet frames in a row following it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define SAMPLE_RATE 16000
#define MAX_SAMPLES 960 /* 60 ms, the longest frame Opus takes at 16 kHz */
#define LOUD_LEVEL 800 /* RMS of a loud frame, out of 32767 */
#define SPEECH_START_MS 60
#define SPEECH_END_MS 800

enum { RESULT_NONE = 0, RESULT_SPEECH_START = 1, RESULT_SPEECH_END = 2 };

typedef struct {
    int start_frames;
    int end_frames;
    int loud_run;
    int quiet_run;
    int in_speech;
} Vad;

/* Reads up to max little-endian 16-bit samples from a Java byte array; returns their count. */
static int read_samples(JNIEnv *env, jbyteArray data, int samples, opus_int16 *pcm, int max) {
    jsize bytes = (*env)->GetArrayLength(env, data);
    jbyte *in;
    int i;
    if (samples > bytes / 2) {
        samples = bytes / 2;
    }
    if (samples > max) {
        samples = max;
    }
    in = (*env)->GetByteArrayElements(env, data, NULL);
    if (in == NULL) {
        return 0;
    }
    for (i = 0; i < samples; i++) {
        pcm[i] = (opus_int16) ((uint8_t) in[2 * i] | ((uint8_t) in[2 * i + 1] << 8));
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return samples;
}

JNIEXPORT jlong JNICALL Java_com_altemex_edu_record_OpusEncoder_create(JNIEnv *env, jclass cls) {
    int error;
    OpusEncoder *encoder = opus_encoder_create(SAMPLE_RATE, 1, OPUS_APPLICATION_VOIP, &error);
    return error == OPUS_OK ? (jlong) (intptr_t) encoder : 0;
}

/* Returns the packet's length in bytes, or a negative Opus error (e.g. a frame of a size Opus
 * does not take). */
JNIEXPORT jint JNICALL Java_com_altemex_edu_record_OpusEncoder_encode(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray lin, jbyteArray encoded) {
    opus_int16 pcm[MAX_SAMPLES];
    unsigned char packet[1500];
    jsize capacity = (*env)->GetArrayLength(env, encoded);
    int samples = (*env)->GetArrayLength(env, lin) / 2;
    int length;
    if (handle == 0 || samples > MAX_SAMPLES) {
        return OPUS_BAD_ARG;
    }
    read_samples(env, lin, samples, pcm, MAX_SAMPLES);
    length = opus_encode((OpusEncoder *) (intptr_t) handle, pcm, samples, packet,
            capacity < (jsize) sizeof(packet) ? capacity : (jsize) sizeof(packet));
    if (length > 0) {
        (*env)->SetByteArrayRegion(env, encoded, 0, length, (const jbyte *) packet);
    }
    return length;
}

JNIEXPORT void JNICALL Java_com_altemex_edu_record_OpusEncoder_destory(JNIEnv *env, jclass cls,
        jlong handle) {
    if (handle != 0) {
        opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
    }
}

/* frameLength is the samples of one frame; 0 when either value is not positive. */
JNIEXPORT jlong JNICALL Java_com_altemex_edu_record_OpusEncoder_vadCreate(JNIEnv *env, jclass cls,
        jint sampleRate, jint frameLength) {
    Vad *vad;
    int frame_ms;
    if (sampleRate <= 0 || frameLength <= 0) {
        return 0;
    }
    vad = calloc(1, sizeof(Vad));
    if (vad == NULL) {
        return 0;
    }
    frame_ms = frameLength * 1000 / sampleRate;
    if (frame_ms < 1) {
        frame_ms = 1;
    }
    vad->start_frames = (SPEECH_START_MS + frame_ms - 1) / frame_ms;
    vad->end_frames = (SPEECH_END_MS + frame_ms - 1) / frame_ms;
    return (jlong) (intptr_t) vad;
}

JNIEXPORT jint JNICALL Java_com_altemex_edu_record_OpusEncoder_vadProcess(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray data, jint length) {
    Vad *vad = (Vad *) (intptr_t) handle;
    opus_int16 pcm[MAX_SAMPLES];
    int samples, i, loud;
    int64_t energy = 0;
    if (vad == NULL || length <= 0) {
        return RESULT_NONE;
    }
    samples = read_samples(env, data, length, pcm, MAX_SAMPLES);
    if (samples == 0) {
        return RESULT_NONE;
    }
    for (i = 0; i < samples; i++) {
        energy += (int64_t) pcm[i] * pcm[i];
    }
    loud = energy > (int64_t) LOUD_LEVEL * LOUD_LEVEL * samples;
    if (!vad->in_speech) {
        vad->loud_run = loud ? vad->loud_run + 1 : 0;
        if (vad->loud_run >= vad->start_frames) {
            vad->in_speech = 1;
            vad->quiet_run = 0;
            return RESULT_SPEECH_START;
        }
    } else {
        vad->quiet_run = loud ? 0 : vad->quiet_run + 1;
        if (vad->quiet_run >= vad->end_frames) {
            vad->in_speech = 0;
            vad->loud_run = 0;
            return RESULT_SPEECH_END;
        }
    }
    return RESULT_NONE;
}

JNIEXPORT void JNICALL Java_com_altemex_edu_record_OpusEncoder_vadDestroy(JNIEnv *env, jclass cls,
        jlong handle) {
    free((Vad *) (intptr_t) handle);
}
