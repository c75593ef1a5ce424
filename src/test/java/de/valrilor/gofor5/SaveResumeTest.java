/*
 * Checks that a game outlives its activity in several ways. A destroyed activity in a new process
 * must reload board_data.sav and the preferences, and a killed process must restore from the
 * instance state bundle. A recreate on turning must keep the game going. A save left in the middle
 * of a step must finish that step, whether it is the AI's turn at a given preview index and target
 * or the user's move from start_pos to target_pos. newProcess clears the model singleton between
 * the two lives, so nothing is carried over in memory. A too short save file must lead to a new
 * game.
 */
package de.valrilor.gofor5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Saving on pause, and resuming the game and its interrupted step in a new activity. */
public class SaveResumeTest extends AppTest {

    private int[] shownPreview() {
        return new int[] {previewColour(0), previewColour(1), previewColour(2)};
    }

    private int selected() {
        return ReflectionHelpers.getField(board(), "mCheckedPosition");
    }

    @Test
    public void leftGameComesBackInANewProcess() throws IOException {
        saveGame(board(0, 5, 50, 6), (byte) 1, (byte) 2, (byte) 3);
        prefs().edit().putInt("Score", 20).putInt("Highscore", 50).commit();
        start();
        tap(0);
        tap(8);
        waitForUser();
        // After moving 0 to 8 and the AI's turn, tapping 50 selects that ball, so the selection is
        // restored as well.
        tap(50);
        byte[] board = model().getBoardData().clone();
        int[] preview = shownPreview();

        // Destroying the activity runs its pause, and newProcess drops the model, so the second
        // start reads only what was saved.
        controller.pause().stop().destroy();
        newProcess();
        start();
        assertArrayEquals(board, model().getBoardData());
        assertBoardShowsModel();
        assertArrayEquals(preview, shownPreview());
        assertEquals("20", text(R.id.tvScore));
        assertEquals("50", text(R.id.tvHiScore));
        assertEquals(50, selected());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void killedProcessGetsTheBoardBackFromTheSavedState() throws IOException {
        saveGame(board(0, 5, 50, 6), (byte) 1, (byte) 2, (byte) 3);
        start();
        byte[] board = model().getBoardData().clone();
        Bundle state = new Bundle();
        // The bundle is filled between pause and stop and is later handed to setup, which rebuilds
        // the activity as the system would after the process was killed.
        controller.pause().saveInstanceState(state).stop().destroy();

        newProcess();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        waitForUser();
        assertArrayEquals(board, model().getBoardData());
        // 79 free cells: only the two saved balls, and no AI turn, because the user was to move.
        assertEquals(79, model().getNumberOfFreePositions());
        assertBoardShowsModel();
    }

    @Test
    public void turnedDeviceKeepsTheGameGoing() throws IOException {
        saveGame(board(0, 5, 50, 6), (byte) 1, (byte) 2, (byte) 3);
        start();
        byte[] board = model().getBoardData().clone();

        controller.recreate();
        waitForUser();
        assertArrayEquals(board, model().getBoardData());
        assertBoardShowsModel();
        // The saved preview colours 1, 2 and 3 still show after the recreate.
        assertArrayEquals(new int[] {1, 2, 3}, shownPreview());

        tap(0);
        tap(8);
        waitForUser();
        assertEquals(5, model().getColorIndexForPosition(8));
        // The two balls plus the AI's three leave 76 free.
        assertEquals(76, model().getNumberOfFreePositions());
        assertBoardShowsModel();
    }

    /** Saves the board with the AI's turn interrupted at the given step. */
    private static void interruptAi(byte[] board, MainActivity.Step step, int previewIndex, int target)
            throws IOException {
        // saveGame stores a pending user move. The extra edit makes it the AI's turn at the given
        // step, with preview_index and target_pos telling how far that turn had got.
        saveGame(board, (byte) 1, (byte) 2, (byte) 3);
        prefs().edit().putBoolean("current_player_user", false).putString(MainActivity.PENDING_STEP, step.name())
                .putInt("preview_index", previewIndex).putInt("target_pos", target).commit();
    }

    @Test
    public void interruptedAiTurnPlacesTheRemainingBalls() throws IOException {
        // The colour-1 ball at 40 stands for the AI's first ball. Resuming at index 1 adds colours
        // 2 and 3, so the board holds one ball of each.
        interruptAi(board(40, 1), MainActivity.Step.MOVE, 1, -1);
        start();
        assertEquals(Arrays.asList(1, 2, 3), coloursOnBoard());
        assertBoardShowsModel();
    }

    @Test
    public void interruptedAiResultIsCheckedAgain() throws IOException {
        // Resuming at RESULT with target 40 checks the run 36 to 40 again, clears it and scores 15
        // on a score of 0.
        interruptAi(board(36, 3, 37, 3, 38, 3, 39, 3, 40, 3), MainActivity.Step.RESULT, 2, 40);
        start();
        assertEquals(81, model().getNumberOfFreePositions());
        assertEquals("15", text(R.id.tvScore));
    }

    @Test
    public void interruptedUserMoveIsMade() throws IOException {
        saveGame(board(0, 5), (byte) 1, (byte) 2, (byte) 3);
        // start_pos and target_pos on top of the pending MOVE make the move from 0 to 4 on resume.
        // The moved ball and the AI's three leave 77 free.
        prefs().edit().putInt("start_pos", 0).putInt("target_pos", 4).commit();
        start();
        assertEquals(5, model().getColorIndexForPosition(4));
        assertEquals(77, model().getNumberOfFreePositions());
        assertBoardShowsModel();
    }

    @Test
    public void shortSaveFileStartsANewGame() throws IOException {
        // saveGame without preview bytes sets up the preferences. The file is then overwritten
        // with 50 bytes, fewer than the 81 board bytes, and the game must start over with the AI's
        // three balls.
        saveGame(board(0, 5));
        try (FileOutputStream out = context().openFileOutput("board_data.sav", Context.MODE_PRIVATE)) {
            out.write(new byte[50]);
        }
        start();
        assertEquals(78, model().getNumberOfFreePositions());
    }
}
