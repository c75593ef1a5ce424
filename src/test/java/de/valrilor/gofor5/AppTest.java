package de.valrilor.gofor5;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the app's tests: each test starts as a new process would, with the model singleton
 * unset, and AsyncTasks delivered on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ActivityController<MainActivity> controller;

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(GameModel.class, "mGameModel", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetExecutor() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** A saved game as the app writes it: 81 board bytes, then the 3 preview colours. */
    static void saveBoard(byte[] board, byte... preview) throws IOException {
        try (FileOutputStream out = context().openFileOutput("board_data.sav", Context.MODE_PRIVATE)) {
            out.write(board);
            out.write(preview);
        }
        prefs().edit().putBoolean(MainActivity.FIRST_RUN, false).commit();
    }

    /** Starts MainActivity and draws frames until the pending step has played out. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.frames(controller.get(), 120);
        return controller.get();
    }

    GameModel model() {
        return (GameModel) controller.get().getSupportFragmentManager().findFragmentByTag("myGame");
    }

    MySimpleView cell(int position) {
        return (MySimpleView) ((MyGridLayout) controller.get().findViewById(R.id.grid_layout)).getChildAt(position);
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    static int intPref(String key) {
        return prefs().getInt(key, -1);
    }

    /** Returns to MainActivity from the activity it started for a result, as the system does. */
    void returnFrom(Intent request, int resultCode, Intent data) {
        controller.restart();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.resume();
    }
}
