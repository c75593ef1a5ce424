package de.valrilor.gofor5;

import android.content.Context;
import android.widget.ImageView;

/**
 * Helpers for unit conversions and for emptying preview slots.
 */
public final class Utils {

    /**
     * Converts dp to pixels by the display density, e.g. 35 dp at density 2 give 70 px.
     */
    static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    static float convertPixelsToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Empties a preview slot the way Board.setFieldEmpty empties a cell: the transparent filter
     * hides the ball image.
     */
    static void setFieldEmpty(ImageView v) {
        v.setColorFilter(ColorCombo.COLOR_FILTER_TRANSPARENT);
    }
}
