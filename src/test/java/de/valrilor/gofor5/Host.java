package de.valrilor.gofor5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part for Robolectric, which never draws a window by itself: each frame sets
 * the window's drawing time, draws the decor view and lets 16 ms pass on the main looper, so that
 * layout and view animations advance as on a screen.
 */
final class Host {

    private Host() {
    }

    static Bitmap frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return bitmap;
    }

    static void frames(Activity activity, int count) {
        for (int i = 0; i < count; i++) {
            frame(activity);
        }
    }

    /** Draws frames until the condition holds, for at most 20 s of the looper's time. */
    static boolean until(Activity activity, BooleanSupplier condition) {
        for (int i = 0; i < 1250 && !condition.getAsBoolean(); i++) {
            frame(activity);
        }
        return condition.getAsBoolean();
    }

    /** Writes what the activity shows now as a PNG under target/ and returns the file. */
    static File picture(Activity activity, String name) throws IOException {
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
