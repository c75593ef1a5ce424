/*
 * Fades a group of image views: the color's RGB parts are split out once, and each animator frame
 * rebuilds the color with a new alpha and applies it as a multiply filter to every view.
 */
package de.valrilor.gofor5;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;

public class MyAlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final String TAG = "Go for 5 Animator";
    private int red, green, blue;
    private ImageView[] imageViews;

    MyAlphaUpdateListener(ImageView[] ivs, int color) {
        imageViews = ivs;
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Expects a Float animated value; e.g. 0.5 gives alpha 127 after truncation.
        int newalpha = (int) (255 * (Float) animation.getAnimatedValue());
        int newColor = Color.argb(newalpha, red, green, blue);
        for (ImageView imageView : imageViews) {
            imageView.clearColorFilter();
            imageView.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
        }
    }
}
