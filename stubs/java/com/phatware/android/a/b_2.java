package com.phatware.android.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for PhatWare's handwriting engine, which can't be had here. It reads ink as lower-case
 * letters by a plain rule: strokes whose spans across overlap make one letter; the letter's points,
 * spread evenly along its strokes and scaled into a unit square, are compared with each letter's
 * shape below by the mean distance between the two sets of points. The words are the letters'
 * closest shapes put together, the closest first, at most 8. a(Context) starts the engine, k()
 * stops it.
 */
public class b_2 {
    private static final int POINTS = 32;
    private static final int WORDS = 8;

    /**
     * The letters a-z: strokes split by "|", points "x,y"; x runs 0-1 across, y down from 0 (top of
     * a tall letter) over 1 (top of a short one) to 2 (the line) and 2.6 (below it).
     */
    private static final String[] SHAPES = {
            "1,1.2 0.6,1 0.2,1.2 0,1.5 0.2,1.9 0.6,2 1,1.7|1,1 1,2",
            "0,0 0,2|0,1.4 0.4,1 0.8,1.1 1,1.5 0.8,1.9 0.4,2 0,1.7",
            "1,1.2 0.6,1 0.2,1.1 0,1.5 0.2,1.9 0.6,2 1,1.8",
            "1,0 1,2|1,1.4 0.6,1 0.2,1.1 0,1.5 0.2,1.9 0.6,2 1,1.7",
            "0,1.5 1,1.5 0.8,1.1 0.5,1 0.1,1.2 0,1.5 0.2,1.9 0.6,2 1,1.8",
            "1,0.1 0.7,0 0.4,0.2 0.4,2|0,1 0.9,1",
            "1,1.2 0.6,1 0.2,1.1 0,1.4 0.2,1.7 0.6,1.8 1,1.5|1,1 1,2.4 0.7,2.7 0.2,2.6",
            "0,0 0,2|0,1.4 0.4,1 0.8,1 1,1.3 1,2",
            "0.5,1 0.5,2|0.5,0.5 0.5,0.55",
            "0.6,1 0.6,2.4 0.4,2.7 0,2.6|0.6,0.5 0.6,0.55",
            "0,0 0,2|1,1 0,1.6|0.3,1.4 1,2",
            "0.5,0 0.5,2",
            "0,1 0,2|0,1.3 0.2,1 0.5,1.2 0.5,2|0.5,1.2 0.8,1 1,1.3 1,2",
            "0,1 0,2|0,1.3 0.4,1 0.8,1 1,1.3 1,2",
            "0.5,1 0.1,1.2 0,1.5 0.1,1.8 0.5,2 0.9,1.8 1,1.5 0.9,1.2 0.5,1",
            "0,1 0,2.6|0,1.3 0.4,1 0.8,1.1 1,1.5 0.8,1.9 0.4,2 0,1.8",
            "1,1 1,2.6|1,1.3 0.6,1 0.2,1.1 0,1.5 0.2,1.9 0.6,2 1,1.8",
            "0,1 0,2|0,1.4 0.4,1 1,1",
            "1,1.1 0.5,1 0,1.2 0.2,1.45 0.8,1.55 1,1.8 0.5,2 0,1.9",
            "0.4,0.3 0.4,1.9 0.6,2 0.9,1.9|0,1 0.9,1",
            "0,1 0,1.7 0.3,2 0.7,2 1,1.7|1,1 1,2",
            "0,1 0.5,2 1,1",
            "0,1 0.25,2 0.5,1.3 0.75,2 1,1",
            "0,1 1,2|1,1 0,2",
            "0,1 0.5,2|1,1 0.3,2.6",
            "0,1 1,1 0,2 1,2",
    };

    private static float[][][] letters;

    public static synchronized void a(Context context) {
        if (letters == null) {
            letters = new float[SHAPES.length][][];
            for (int i = 0; i < SHAPES.length; i++) {
                List<float[]> strokes = new ArrayList<>();
                for (String stroke : SHAPES[i].split("\\|")) {
                    String[] points = stroke.split(" ");
                    float[] xy = new float[points.length * 2];
                    for (int p = 0; p < points.length; p++) {
                        String[] pair = points[p].split(",");
                        xy[2 * p] = Float.parseFloat(pair[0]);
                        xy[2 * p + 1] = Float.parseFloat(pair[1]);
                    }
                    strokes.add(xy);
                }
                letters[i] = points(strokes);
            }
        }
    }

    public static synchronized void k() {
        letters = null;
    }

    /** The words that the strokes (each x0,y0,x1,y1,...) read as; none while the engine is stopped. */
    public static synchronized ArrayList<String> recognize(List<float[]> strokes) {
        ArrayList<String> words = new ArrayList<>();
        if (letters == null || strokes.isEmpty()) {
            return words;
        }
        List<Object[]> best = new ArrayList<>();
        best.add(new Object[]{"", 0f});
        for (List<float[]> glyph : glyphs(strokes)) {
            float[][] ink = points(glyph);
            List<Object[]> next = new ArrayList<>();
            for (int i = 0; i < letters.length; i++) {
                float cost = distance(ink, letters[i]) + distance(letters[i], ink);
                for (Object[] word : best) {
                    next.add(new Object[]{(String) word[0] + (char) ('a' + i), (Float) word[1] + cost});
                }
            }
            Collections.sort(next, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] x, Object[] y) {
                    return Float.compare((Float) x[1], (Float) y[1]);
                }
            });
            best = next.subList(0, Math.min(WORDS, next.size()));
        }
        for (Object[] word : best) {
            words.add((String) word[0]);
        }
        return words;
    }

    /** Strokes that overlap across, left to right, each group one letter. */
    private static List<List<float[]>> glyphs(List<float[]> strokes) {
        List<float[]> sorted = new ArrayList<>(strokes);
        Collections.sort(sorted, new Comparator<float[]>() {
            @Override
            public int compare(float[] x, float[] y) {
                return Float.compare(bounds(x)[0], bounds(y)[0]);
            }
        });
        List<List<float[]>> glyphs = new ArrayList<>();
        float right = 0;
        for (float[] stroke : sorted) {
            float[] box = bounds(stroke);
            if (glyphs.isEmpty() || box[0] > right) {
                glyphs.add(new ArrayList<float[]>());
                right = box[2];
            }
            glyphs.get(glyphs.size() - 1).add(stroke);
            right = Math.max(right, box[2]);
        }
        return glyphs;
    }

    /** minX, minY, maxX, maxY. */
    private static float[] bounds(float[] xy) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i + 1 < xy.length; i += 2) {
            box[0] = Math.min(box[0], xy[i]);
            box[1] = Math.min(box[1], xy[i + 1]);
            box[2] = Math.max(box[2], xy[i]);
            box[3] = Math.max(box[3], xy[i + 1]);
        }
        return box;
    }

    private static float length(float[] xy) {
        float length = 0;
        for (int i = 2; i + 1 < xy.length; i += 2) {
            length += (float) Math.hypot(xy[i] - xy[i - 2], xy[i + 1] - xy[i - 1]);
        }
        return length;
    }

    /** About POINTS points spread evenly along the strokes, scaled into the unit square. */
    private static float[][] points(List<float[]> strokes) {
        float total = 0;
        for (float[] stroke : strokes) {
            total += length(stroke);
        }
        List<float[]> points = new ArrayList<>();
        float[] all = new float[0];
        for (float[] stroke : strokes) {
            float length = length(stroke);
            int n = total > 0 ? Math.max(1, Math.round(POINTS * length / total)) : 1;
            for (int k = 0; k < n; k++) {
                points.add(along(stroke, n > 1 ? length * k / (n - 1) : 0));
            }
            float[] joined = new float[all.length + stroke.length];
            System.arraycopy(all, 0, joined, 0, all.length);
            System.arraycopy(stroke, 0, joined, all.length, stroke.length);
            all = joined;
        }
        float[] box = bounds(all);
        float size = Math.max(Math.max(box[2] - box[0], box[3] - box[1]), 1e-6f);
        float[][] scaled = new float[points.size()][];
        for (int i = 0; i < scaled.length; i++) {
            float[] p = points.get(i);
            scaled[i] = new float[]{(p[0] - box[0] + (size - box[2] + box[0]) / 2) / size,
                    (p[1] - box[1] + (size - box[3] + box[1]) / 2) / size};
        }
        return scaled;
    }

    /** The point that far along the stroke. */
    private static float[] along(float[] xy, float distance) {
        for (int i = 2; i + 1 < xy.length; i += 2) {
            float step = (float) Math.hypot(xy[i] - xy[i - 2], xy[i + 1] - xy[i - 1]);
            if (step > 0 && distance <= step) {
                float t = distance / step;
                return new float[]{xy[i - 2] + t * (xy[i] - xy[i - 2]), xy[i - 1] + t * (xy[i + 1] - xy[i - 1])};
            }
            distance -= step;
        }
        return new float[]{xy[xy.length - 2], xy[xy.length - 1]};
    }

    /** The mean distance from each of a's points to the nearest of b's. */
    private static float distance(float[][] a, float[][] b) {
        float sum = 0;
        for (float[] p : a) {
            float nearest = Float.MAX_VALUE;
            for (float[] q : b) {
                nearest = Math.min(nearest, (float) Math.hypot(p[0] - q[0], p[1] - q[1]));
            }
            sum += nearest;
        }
        return sum / a.length;
    }
}
