package de.valrilor.gofor5;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts with an inflated custom layout; only the static helpers are used.
 */
public class MyToast extends Toast {

    public MyToast(Context context) {
        // just unused in this context
        super(context);
    }


    /**
     * Shows a toast that can be seen easily on the (any) background. Accepts absolute Gravity values.
     *
     * @param activity      Current or original activity
     * @param text          Text to be shown in the toast
     * @param duration_long Whether to show the toast for a long duration
     */
    static void doShow(Activity activity, String text, boolean duration_long, int gravity, int xOffset, int yOffset) {
        // use the transparent toast
        LayoutInflater inflater = activity.getLayoutInflater();
        // The parent is used only for the layout parameters; with attachToRoot false the layout is
        // not added to it.
        View layout = inflater.inflate(R.layout.toast, activity.findViewById(R.id.my_toast_id), false);

        // set the text in the layout
        TextView tv = layout.findViewById(R.id.toast_text);
        tv.setText(text);

        // Uses the application context so the toast does not hold a reference to the activity.
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setView(layout);
        toast.setGravity(gravity, xOffset, yOffset);
        // Only long is set explicitly; otherwise the Toast default duration applies.
        if (duration_long) {
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }


    /**
     * Shows a toast that can be easily read on any background, centered and shifted down by
     * 20 percent of the window height.
     *
     * @param activity      original activity
     * @param text          text to be shown
     * @param duration_long whether to show the toast for a long duration
     */
    static void doShow(Activity activity, String text, boolean duration_long) {
        View view = activity.getWindow().getDecorView();
        // Twenty percent of the decor view height, e.g. 1920 gives 384 pixels below centre; it is
        // 0 if the view has not yet been measured.
        int gefühlterMittelpunktY = (int) (Math.floor(view.getMeasuredHeight() * 0.2));

        doShow(activity, text, duration_long, Gravity.CENTER, 0, gefühlterMittelpunktY);
    }
}
