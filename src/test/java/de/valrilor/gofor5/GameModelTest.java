package de.valrilor.gofor5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.util.Arrays;

/** GameModel's rules: which runs it clears and scores, and the paths it finds. */
public class GameModelTest extends AppTest {

    private int[] evaluated;
    private int[] path;

    private GameModel modelWith(byte[] board) {
        GameModel model = new GameModel();
        model.setBoardData(board);
        model.registerAsCallback(new GameModel.GameListener() {
            @Override
            public void onMoveEvaluated(int[] results) {
                evaluated = results;
            }

            @Override
            public void onPathFound(int[] pathFound) {
                path = pathFound == null ? null : pathFound.clone();
            }
        });
        return model;
    }

    /** Checks the board at the target; returns the points, then the cleared positions sorted. */
    private int[] check(int target, int... ballsAndColours) {
        modelWith(board(ballsAndColours)).checkResult(target);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(target, evaluated[0]);
        int[] cleared = Arrays.copyOfRange(evaluated, 1, evaluated.length);
        Arrays.sort(cleared, 1, cleared.length);
        return cleared;
    }

    @Test
    public void runsOfFiveToNineScoreInEveryDirection() {
        // a row from the left edge
        assertArrayEquals(new int[] {15, 18, 19, 20, 21, 22}, check(20, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 2));
        // a column of seven down to the bottom edge
        assertArrayEquals(new int[] {35, 21, 30, 39, 48, 57, 66, 75},
                check(48, 12, 2, 21, 3, 30, 3, 39, 3, 48, 3, 57, 3, 66, 3, 75, 3));
        // the whole main diagonal
        assertArrayEquals(new int[] {63, 0, 10, 20, 30, 40, 50, 60, 70, 80},
                check(40, 0, 4, 10, 4, 20, 4, 30, 4, 40, 4, 50, 4, 60, 4, 70, 4, 80, 4));
        // a down-left diagonal from the top right corner
        assertArrayEquals(new int[] {15, 8, 16, 24, 32, 40}, check(24, 8, 5, 16, 5, 24, 5, 32, 5, 40, 5, 48, 6));
        // a diagonal above the main one, ending at the right edge
        assertArrayEquals(new int[] {15, 22, 32, 42, 52, 62}, check(42, 12, 1, 22, 6, 32, 6, 42, 6, 52, 6, 62, 6));
    }

    @Test
    public void runAfterAShorterOneOfTheSameColourScoresAlone() {
        assertArrayEquals(new int[] {15, 40, 41, 42, 43, 44},
                check(42, 36, 1, 37, 1, 38, 1, 39, 2, 40, 1, 41, 1, 42, 1, 43, 1, 44, 1));
    }

    @Test
    public void crossingRunsBothScoreAndClearTheTargetOnce() {
        assertArrayEquals(new int[] {30, 4, 13, 22, 31, 36, 37, 38, 39, 40},
                check(40, 36, 7, 37, 7, 38, 7, 39, 7, 40, 7, 4, 7, 13, 7, 22, 7, 31, 7));
    }

    @Test
    public void fourInARowScoreNothing() {
        assertArrayEquals(new int[] {0}, check(3, 0, 1, 1, 1, 2, 1, 3, 1, 5, 1, 9, 1, 18, 1, 27, 1));
    }

    private int[] findPath(int start, int end, int... ballsAndColours) {
        modelWith(board(ballsAndColours)).findPath(start, end);
        shadowOf(Looper.getMainLooper()).idle();
        return path;
    }

    @Test
    public void pathRunsFromTheTargetBackToTheStartAlongTheShortestWay() {
        assertArrayEquals(new int[] {4, 3, 2, 1, 0, -1}, Arrays.copyOf(findPath(0, 4, 0, 1), 6));
        // a wall below the start forces the way round it
        assertArrayEquals(new int[] {18, 19, 10, 1, 0, -1}, Arrays.copyOf(findPath(0, 18, 0, 1, 9, 2), 6));
    }

    @Test
    public void walledInBallHasNoPath() {
        assertNull(findPath(0, 80, 0, 1, 1, 2, 9, 3));
    }
}
