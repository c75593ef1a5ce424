package de.valrilor.gofor5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the app's tests: each test starts as a new process would, with the model singleton
 * unset, and AsyncTasks deliver their results on the main looper.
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
    public void closeActivity() {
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

    /**
     * A saved game as the app leaves it when the user is to move: 81 board bytes, then the 3
     * preview colours in board_data.sav, and the user's pending move in the preferences.
     */
    static void saveGame(byte[] board, byte... preview) throws IOException {
        try (FileOutputStream out = context().openFileOutput("board_data.sav", Context.MODE_PRIVATE)) {
            out.write(board);
            out.write(preview);
        }
        prefs().edit().putBoolean(MainActivity.FIRST_RUN, false)
                .putBoolean("current_player_user", true)
                .putString(MainActivity.PENDING_STEP, MainActivity.Step.MOVE.name())
                .putInt("target_pos", -1).commit();
    }

    /** A 9x9 board with the balls given as position, colour pairs. */
    static byte[] board(int... ballsAndColours) {
        byte[] board = new byte[81];
        for (int i = 0; i < ballsAndColours.length; i += 2) {
            board[ballsAndColours[i]] = (byte) ballsAndColours[i + 1];
        }
        return board;
    }

    /** Starts MainActivity and draws frames until it waits for the user. */
    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForUser();
    }

    Board board() {
        return (Board) controller.get().getSupportFragmentManager().findFragmentByTag("myBoard");
    }

    GameModel model() {
        return (GameModel) controller.get().getSupportFragmentManager().findFragmentByTag("myGame");
    }

    /** Draws frames until the board takes input, then until the preview has expanded. */
    void waitForUser() {
        assertTrue(Host.until(controller.get(), () -> ReflectionHelpers.getField(board(), "mWaitingForUser")));
        Host.frames(controller.get(), 30);
    }

    /** Taps a cell of the board and lets the app play out the result. */
    void tap(int position) {
        cell(position).performClick();
        Host.frames(controller.get(), 5);
    }

    MySimpleView cell(int position) {
        return (MySimpleView) ((MyGridLayout) controller.get().findViewById(R.id.grid_layout)).getChildAt(position);
    }

    /** The colour index a cell is tinted with, 0 for an empty one. */
    int shownColour(int position) {
        return colourIndexOf(((Paint) ReflectionHelpers.getField(cell(position), "mPaint")).getColorFilter());
    }

    /** The colour index a preview slot is tinted with, 0 for an empty one. */
    int previewColour(int slot) {
        int[] ids = {R.id.ivPreview1, R.id.ivPreview2, R.id.ivPreview3};
        return colourIndexOf(((ImageView) controller.get().findViewById(ids[slot])).getColorFilter());
    }

    private static int colourIndexOf(ColorFilter filter) {
        if (ColorCombo.COLOR_FILTER_TRANSPARENT.equals(filter)) {
            return 0;
        }
        return Arrays.asList(ColorCombo.COLOR_FILTERS_MULTIPLY).indexOf(filter);
    }

    /** Sorted colours of the balls on the board, leaving out the given positions. */
    List<Integer> coloursOnBoard(int... leaveOut) {
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < 81; i++) {
            int position = i;
            if (model().getColorIndexForPosition(i) != 0 && Arrays.stream(leaveOut).noneMatch(p -> p == position)) {
                colours.add(model().getColorIndexForPosition(i));
            }
        }
        colours.sort(null);
        return colours;
    }

    /** Every cell shows the colour that the model holds for it. */
    void assertBoardShowsModel() {
        for (int i = 0; i < 81; i++) {
            assertEquals("cell " + i, model().getColorIndexForPosition(i), shownColour(i));
        }
    }

    byte[] previewColors() {
        return ReflectionHelpers.getField(controller.get(), "previewColors");
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString().trim();
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Returns to MainActivity from the activity it started for a result, as the system does. */
    void returnFrom(Intent request, int resultCode, Intent data) {
        controller.restart();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.resume();
    }
}
