/*
 * Grows or shrinks an ImageView's layout size on each animation frame while keeping its center
 * fixed, so the scale appears around the middle.
 */
package de.valrilor.gofor5;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

// just a scale animation
public class MyScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private float centerX;
    private float centerY;

    private ImageView imageView;
    ViewGroup.LayoutParams lp;

    private final String TAG = "Go for 5 Animator";


    MyScaleUpdateListener() {
    }


    /**
     * Must run before the animator starts; size is the view's current edge, so the center is its
     * top-left corner plus half of that.
     */
    void initAnimation(ImageView iv, int size) {
        imageView = iv;

        lp = iv.getLayoutParams();
        // compute center
        centerX = imageView.getX() + size * 0.5f;
        centerY = imageView.getY() + size * 0.5f;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Object animatedValue = animation.getAnimatedValue();

        try {
            // The cast requires Integer animated values, as produced by ValueAnimator.ofInt.
            int newSize = (int) animatedValue;
            lp.width = newSize;
            lp.height = newSize;
            imageView.setLayoutParams(lp);

            // set center so the scale will be visible around the middle
            float halfNewSize = newSize * 0.5f;
            // E.g. a centerX of 100 and a new size of 40 put the left edge at 80.
            imageView.setX(centerX - halfNewSize);
            imageView.setY(centerY - halfNewSize);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "onScaleAnimationUpdate " + nfe.getMessage());
        }
    }
}
