/*
 * Holds three fixed score colours as packed ARGB ints, each read through its constant's color
 * field.
 */
package com.pelbelor.fep.aphone.util;

import android.graphics.Color;

/**
 * The colours that mark a score.
 */
public class ColorUtil {

    public enum ColorType {
        RED(Color.rgb(0xE5, 0x39, 0x35)),
        GREEN(Color.rgb(0x2E, 0x9E, 0x44)),
        BLACK(Color.BLACK);

        public final int color;

        ColorType(int color) {
            this.color = color;
        }
    }
}
