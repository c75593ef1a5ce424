/*
 * Maps colour indices 0 to 7 to colour resources, with 0 as the transparent empty cell and 1 to 7
 * as ball colours, and caches PorterDuff filters for each index: MULTIPLY for tinting cells and
 * SRC_ATOP for the selection overlay. The filter arrays are static but filled by the constructor,
 * so a ColorCombo must be created before getColorFilterModeMultiply or getColorFilterModeAtop are
 * used; before that every entry is null.
 */
package de.valrilor.gofor5;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Random;

/**
 * Ausgelagerte Helfer Klasse für Verwaltung Farben.
 */
public class ColorCombo {

    static final String TAG = "Go for 5 ColorCombo";

    static final int ANZAHL_FARBEN = 7;

    /**
     * Holds resource IDs, not colour values: slot 0 for the empty cell plus seven ball colours, so
     * valid indices run 0 to 7.
     */
    final static int[] MY_COLORS = new int[ANZAHL_FARBEN + 1];
    final static PorterDuffColorFilter COLOR_FILTER_TRANSPARENT;
    final static PorterDuffColorFilter[] COLOR_FILTERS_MULTIPLY;
    final static PorterDuffColorFilter[] COLOR_FILTERS_SRC_ATOP;

    static {
        MY_COLORS[0] = R.color.transparent_item;
        MY_COLORS[1] = R.color.color1;
        MY_COLORS[2] = R.color.color2;
        MY_COLORS[3] = R.color.color3;
        MY_COLORS[4] = R.color.color4;
        MY_COLORS[5] = R.color.color5;

        MY_COLORS[6] = R.color.color6;
        MY_COLORS[7] = R.color.color7;
        // Multiplying by a colour with all channels 0 blanks a cell.
        COLOR_FILTER_TRANSPARENT = new PorterDuffColorFilter(Color.argb(0, 0, 0, 0), PorterDuff.Mode.MULTIPLY);
        COLOR_FILTERS_MULTIPLY = new PorterDuffColorFilter[MY_COLORS.length];
        COLOR_FILTERS_SRC_ATOP = new PorterDuffColorFilter[MY_COLORS.length];
    }

    private Context context;

    ColorCombo(Context context) {
        this.context = context;
        // Each new instance refills the shared static arrays from its own context.
        COLOR_FILTERS_MULTIPLY[0] = COLOR_FILTER_TRANSPARENT;
        COLOR_FILTERS_SRC_ATOP[0] = COLOR_FILTER_TRANSPARENT;
        for (int i = 1; i < MY_COLORS.length; i++) {
            int color = ContextCompat.getColor(this.context, MY_COLORS[i]);
            COLOR_FILTERS_MULTIPLY[i] = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            COLOR_FILTERS_SRC_ATOP[i] = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Helper-Methode. Füllt die Preview mit zufälligen Farben.
     */
    static void getRandomColors(byte[] preview) {
        Random rnd = new Random(System.currentTimeMillis());
        for (int i = 0; i < preview.length; i++) {
            // nextInt(7) + 1 gives 1 to 7, so a preview never contains the empty index 0.
            preview[i] = (byte) (rnd.nextInt(ANZAHL_FARBEN) + 1);
        }
    }

    int getMyColor(int colorIndex) {
        Log.v(TAG, "getMyColor index = " + colorIndex);
        // Indices of 8 or more throw.
        if (colorIndex >= MY_COLORS.length) {
            throw new IllegalArgumentException("colorIndex must be smaller than ColorCombo.ANZAHL_FARBEN = " + ANZAHL_FARBEN);
        }
        return ContextCompat.getColor(context, MY_COLORS[colorIndex]);
    }

    PorterDuffColorFilter getColorFilterModeMultiply(int colorIndex) {
        return COLOR_FILTERS_MULTIPLY[colorIndex];
    }

    PorterDuffColorFilter getColorFilterModeAtop(int colorIndex) {
        return COLOR_FILTERS_SRC_ATOP[colorIndex];
    }
}
