/*
 * Plays the main screen through its views. Saved games set the board, the preview and the pending
 * move. Taps on cells select and move balls, and Host frames let the animations, the AI's turn and
 * the result check run. The tests compare the model's board with the tint of each cell and preview
 * slot, and also check the score texts and preferences, the toasts and the sound pool. The cases
 * are a new game, the preview, a move with and without animations, a blocked move, a scoring run
 * and a full board.
 */
package de.valrilor.gofor5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.media.SoundPool;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game on the main screen, played through the views. */
public class GameTest extends AppTest {

    /**
     * Turns preview bytes into sorted ints so they compare with coloursOnBoard; for example {3, 1,
     * 2} gives [1, 2, 3].
     */
    private static List<Integer> sorted(byte[] colours) {
        List<Integer> list = new ArrayList<>();
        for (byte colour : colours) {
            list.add((int) colour);
        }
        list.sort(null);
        return list;
    }

    @Test
    public void newGameClearsTheBoardAndTheAiPlacesThePreviewColours() throws IOException {
        saveGame(board(10, 1, 20, 2, 30, 3, 40, 4), (byte) 1, (byte) 2, (byte) 3);
        prefs().edit().putInt("Score", 42).commit();
        start();
        assertEquals("42", text(R.id.tvScore));

        controller.get().findViewById(R.id.ibtnActionNewGame).performClick();
        assertEquals("0", text(R.id.tvScore));
        assertEquals(81, model().getNumberOfFreePositions());
        assertBoardShowsModel();

        // the AI places its first ball once the board has faded in
        assertTrue(Host.until(controller.get(), () -> model().getNumberOfFreePositions() < 81));
        // The preview is copied as soon as the first ball lands, before the turn can draw the next
        // preview, so the copy holds the colours the three placed balls must have.
        byte[] placed = previewColors().clone();
        waitForUser();
        assertEquals(78, model().getNumberOfFreePositions());
        assertEquals(sorted(placed), coloursOnBoard());
        assertBoardShowsModel();
    }

    @Test
    public void previewShowsTheColoursTheAiPlacesAfterTheNextMove() throws IOException {
        saveGame(board(0, 5), (byte) 1, (byte) 2, (byte) 3);
        start();
        for (int slot = 0; slot < 3; slot++) {
            assertEquals(slot + 1, previewColour(slot));
        }

        // Tapping the ball at 0 selects it and tapping the empty corner 80 moves it there.
        // coloursOnBoard(80) leaves that ball out, so only the AI's balls are compared.
        tap(0);
        tap(80);
        waitForUser();
        assertEquals(Arrays.asList(1, 2, 3), coloursOnBoard(80));
        for (int slot = 0; slot < 3; slot++) {
            assertTrue(previewColour(slot) > 0);
            assertEquals(previewColors()[slot], previewColour(slot));
        }
    }

    private void moveBall() throws IOException {
        saveGame(board(40, 3), (byte) 1, (byte) 2, (byte) 3);
        start();
        tap(40);
        ImageView overlay = controller.get().findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay marks the selected ball with the SRC_ATOP filter of the ball's colour, 3
        // here.
        assertEquals(ColorCombo.COLOR_FILTERS_SRC_ATOP[3], overlay.getColorFilter());

        tap(44);
        waitForUser();
        // the ball left its cell: one ball and the AI's three stand on the board
        assertEquals(3, model().getColorIndexForPosition(44));
        // 81 cells, minus the moved ball and the AI's three, leave 77 free.
        assertEquals(77, model().getNumberOfFreePositions());
        assertEquals(Arrays.asList(1, 2, 3), coloursOnBoard(44));
        assertBoardShowsModel();
    }

    @Test
    public void ballMovesAlongItsPathThenTheAiPlacesThree() throws IOException {
        moveBall();
    }

    @Test
    public void ballMovesAtOnceWithAnimationsOff() throws IOException {
        // With animations off the same checks must hold, so the ball still has to arrive at 44 and
        // the AI still has to place its three balls.
        prefs().edit().putBoolean(MainActivity.SHOW_ANIMATIONS, false).commit();
        moveBall();
    }

    @Test
    public void walledInBallStaysAndTheUserCanStillMove() throws IOException {
        // The balls at 1 and 9 wall in the ball at 0, so no path leads to 80.
        byte[] saved = board(0, 1, 1, 2, 9, 3);
        saveGame(saved, (byte) 4, (byte) 5, (byte) 6);
        start();
        tap(0);
        tap(80);
        Host.frames(controller.get(), 10);
        assertEquals(controller.get().getString(R.string.sNoPath), toastText());
        // The refused move leaves the board as saved, and the ball at 0 stays selected.
        assertArrayEquals(saved, model().getBoardData());
        assertEquals(0, (int) ReflectionHelpers.getField(board(), "mCheckedPosition"));

        // Tapping another ball moves the selection to it, and the move from 1 to 2 succeeds: three
        // balls plus the AI's three leave 75 free.
        tap(1);
        tap(2);
        waitForUser();
        assertEquals(2, model().getColorIndexForPosition(2));
        assertEquals(75, model().getNumberOfFreePositions());
    }

    @Test
    public void fiveInARowAreClearedAndScore() throws IOException {
        // Row 4 holds balls at 36 to 39 and one ball sits at 49, just below 40, so moving 49 to 40
        // completes the run 36 to 40.
        saveGame(board(36, 1, 37, 1, 38, 1, 39, 1, 49, 1), (byte) 2, (byte) 3, (byte) 4);
        prefs().edit().putInt("Highscore", 10).commit();
        start();
        // the cleared cells fade out in the colour of the cleared balls
        int[] fade = new int[1];
        // On each fade frame the listener samples the paint colour of cell 36. Its last value is
        // compared with the alpha bits masked off.
        ValueAnimator fadeOut = ReflectionHelpers.getField(board(), "myAlphaAnimator");
        fadeOut.addUpdateListener(animator -> fade[0] = ((Paint) ReflectionHelpers.getField(cell(36), "mPaint")).getColor());
        tap(49);
        tap(40);
        waitForUser();
        assertEquals(ContextCompat.getColor(context(), R.color.color1) & 0xFFFFFF, fade[0] & 0xFFFFFF);
        // 81 free cells show that the AI placed nothing after the scoring move.
        assertEquals(81, model().getNumberOfFreePositions());
        assertBoardShowsModel();
        // Five in a row give 15 points, which beat the stored highscore of 10, so both texts and
        // both preferences read 15.
        assertEquals("15", text(R.id.tvScore));
        assertEquals("15", text(R.id.tvHiScore));
        assertEquals(15, prefs().getInt("Score", 0));
        assertEquals(15, prefs().getInt("Highscore", 0));
        SoundPool pool = ReflectionHelpers.getField(controller.get(), "mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.score));
        assertEquals(MainActivity.Step.MOVE.name(), prefs().getString(MainActivity.PENDING_STEP, null));
    }

    @Test
    public void gameIsOverWhenTheAiFillsTheBoard() throws IOException {
        // no two neighbours in a line share a colour, so nothing scores
        byte[] full = new byte[81];
        for (int i = 0; i < 81; i++) {
            // Each cell gets ((column + 2 * row) mod 7) + 1; for example cell 10, at row 1 and
            // column 1, gets (1 + 2) % 7 + 1 = 4.
            full[i] = (byte) ((i % 9 + 2 * (i / 9)) % 7 + 1);
        }
        // After the user moves 1 into 0, the cells 1, 13 and 28 remain, just enough for the AI's
        // three balls to fill the board.
        full[0] = full[13] = full[28] = 0;
        saveGame(full, (byte) 1, (byte) 2, (byte) 3);
        start();
        tap(1);
        tap(0);
        Host.until(controller.get(), () -> model().getNumberOfFreePositions() == 0);
        // The extra frames give the game-over handling time to show its toast.
        Host.frames(controller.get(), 60);
        assertEquals("Game Over", toastText());
        // After game over the board no longer takes input.
        assertFalse((boolean) ReflectionHelpers.getField(board(), "mWaitingForUser"));
    }
}
