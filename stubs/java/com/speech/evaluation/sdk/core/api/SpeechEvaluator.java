package com.speech.evaluation.sdk.core.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the outside speech-evaluation engine, which can't be had here. It scores a
 * recording (16-bit little-endian mono PCM) against its reference text by a rule computed from
 * the audio: the recording is split in equal shares, one per word of the text, and each word
 * scores 0-10 by how much of its share holds voice (20 ms frames whose loudness passes
 * VOICE_LEVEL); the line scores 0-100, the words' mean. The request's ratio makes both more
 * lenient (divided by it, capped). Punctuation is kept as type-4 words, not scored. The work runs
 * on a worker thread; the callback comes on the main thread.
 */
public class SpeechEvaluator {

    /** RMS of a 20 ms frame that holds voice, out of 32767. */
    private static final int VOICE_LEVEL = 800;

    private static final int FRAME_MS = 20;

    private static final int TYPE_WORD = 2;

    private static final int TYPE_PUNCTUATION = 4;

    private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}']+|[^\\s\\p{L}\\p{N}']");

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}']+");

    private static SpeechEvaluator instance;

    private SpeechEvaluator() {
    }

    public static synchronized SpeechEvaluator getInstance() {
        if (instance == null) {
            instance = new SpeechEvaluator();
        }
        return instance;
    }

    /**
     * What to score.
     */
    public static class EvalRequest {

        public final String refText;

        /** The recording, 16-bit little-endian mono PCM. */
        public final String audioPath;

        public final int sampleRate;

        public final long userId;

        /** The oral-test ratio, e.g. 0.8; below 1 scores more leniently. */
        public final float ratio;

        public EvalRequest(String refText, String audioPath, int sampleRate, long userId, float ratio) {
            this.refText = refText;
            this.audioPath = audioPath;
            this.sampleRate = sampleRate;
            this.userId = userId;
            this.ratio = ratio;
        }
    }

    /**
     * A score: {"lines":[{"score":0-100,"begin":s,"end":s,"words":[{"text":..,"score":0-10,"type":2|4}]}]},
     * begin and end bounding the voice heard, in seconds.
     */
    public static class EvalResult {

        public final String json;

        EvalResult(String json) {
            this.json = json;
        }
    }

    public interface Callback {

        void onSuccess(SpeechEvaluator engine, EvalRequest request, EvalResult result);

        void onError(SpeechEvaluator engine, EvalRequest request, EvalError error);
    }

    public void evaluate(final EvalRequest request, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object outcome;
                try {
                    outcome = score(request);
                } catch (IOException e) {
                    outcome = new EvalError(EvalError.AUDIO_UNREADABLE, "can't read " + request.audioPath + ": " + e.getMessage());
                }
                final Object answer = outcome;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer instanceof EvalResult) {
                            callback.onSuccess(SpeechEvaluator.this, request, (EvalResult) answer);
                        } else {
                            callback.onError(SpeechEvaluator.this, request, (EvalError) answer);
                        }
                    }
                });
            }
        }, "SpeechEvaluator").start();
    }

    /**
     * An EvalResult, or the EvalError that stops the scoring.
     */
    private Object score(EvalRequest request) throws IOException {
        if (request.userId == 0) {
            return new EvalError(EvalError.UNAUTHORISED, "no authorised user");
        }
        List<String> tokens = new ArrayList<>();
        int words = 0;
        Matcher matcher = TOKEN.matcher(request.refText == null ? "" : request.refText);
        while (matcher.find()) {
            tokens.add(matcher.group());
            if (WORD.matcher(matcher.group()).matches()) {
                words++;
            }
        }
        int frameSamples = request.sampleRate * FRAME_MS / 1000;
        if (words == 0 || frameSamples <= 0) {
            return new EvalError(EvalError.BAD_REQUEST, "nothing to score against");
        }
        if (request.audioPath == null || !new File(request.audioPath).isFile()) {
            return new EvalError(EvalError.AUDIO_UNREADABLE, "no audio file " + request.audioPath);
        }
        byte[] audio = Files.readAllBytes(new File(request.audioPath).toPath());
        int frames = audio.length / 2 / frameSamples;
        if (frames == 0) {
            return new EvalError(EvalError.AUDIO_EMPTY, "the recording is empty");
        }

        boolean[] voiced = new boolean[frames];
        int firstVoiced = -1;
        int lastVoiced = -1;
        for (int f = 0; f < frames; f++) {
            long energy = 0;
            for (int i = f * frameSamples * 2; i < (f + 1) * frameSamples * 2; i += 2) {
                int sample = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
                energy += sample * sample;
            }
            voiced[f] = energy > (long) VOICE_LEVEL * VOICE_LEVEL * frameSamples;
            if (voiced[f]) {
                lastVoiced = f;
                if (firstVoiced < 0) {
                    firstVoiced = f;
                }
            }
        }

        float ratio = request.ratio > 0 ? request.ratio : 1f;
        Line line = new Line();
        double sum = 0;
        int word = 0;
        for (String token : tokens) {
            Word scored = new Word();
            scored.text = token;
            if (!WORD.matcher(token).matches()) {
                scored.type = TYPE_PUNCTUATION;
            } else {
                int from = word * frames / words;
                int to = (word + 1) * frames / words;
                int heard = 0;
                for (int f = from; f < to; f++) {
                    if (voiced[f]) {
                        heard++;
                    }
                }
                double share = to > from ? (double) heard / (to - from) : 0;
                scored.score = Math.round(Math.min(10, 10 * share / ratio) * 10) / 10.0;
                scored.type = TYPE_WORD;
                sum += scored.score;
                word++;
            }
            line.words.add(scored);
        }
        line.score = (int) Math.round(sum / words * 10);
        line.begin = firstVoiced < 0 ? 0 : firstVoiced * FRAME_MS / 1000.0;
        line.end = lastVoiced < 0 ? 0 : (lastVoiced + 1) * FRAME_MS / 1000.0;
        Result result = new Result();
        result.lines.add(line);
        return new EvalResult(new Gson().toJson(result));
    }

    private static class Result {
        List<Line> lines = new ArrayList<>();
    }

    private static class Line {
        int score;
        double begin;
        double end;
        List<Word> words = new ArrayList<>();
    }

    private static class Word {
        String text;
        double score;
        int type;
    }
}
