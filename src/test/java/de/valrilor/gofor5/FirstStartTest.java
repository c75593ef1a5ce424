/*
 * Drives the first start of a fresh install. MainActivity launches the welcome screen for a
 * result. The test runs that screen in its own controller, hands its result code back and checks
 * that a game has begun with the AI's three balls and that the first-run flag is cleared. Variants
 * cover the OK button against going back, and a MainActivity recreated while the welcome shows. A
 * further case interrupts the activity at each frame of the AI's first turn.
 */
package de.valrilor.gofor5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class FirstStartTest extends AppTest {

    /**
     * Starts as a fresh install, checks that the welcome screen opens and leaves it; with turn,
     * MainActivity is recreated while the welcome shows, as when the device turns.
     */
    private void leaveWelcome(boolean pressButton, boolean turn) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The welcome request is read before any recreate, so the same intent both builds
        // WelcomeActivity and later carries its result back.
        Intent welcome = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        if (turn) {
            // The controller now holds a new MainActivity while the request is pending, and the
            // result must still reach that instance.
            controller.recreate();
        }
        // MainActivity is paused and stopped as it would be behind the welcome screen, so that
        // returnFrom can restart it.
        controller.pause().stop();

        ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        if (pressButton) {
            screen.get().findViewById(R.id.btnWelcomeOk).performClick();
        } else {
            screen.get().onBackPressed();
        }
        assertTrue(screen.get().isFinishing());
        int resultCode = shadowOf(screen.get()).getResultCode();
        assertEquals(pressButton ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultCode);
        screen.pause().stop().destroy();

        returnFrom(welcome, resultCode, null);
        // 78 free cells mean the AI has put its three preview balls on the empty 81-cell board.
        assertTrue(Host.until(controller.get(), () -> model().getNumberOfFreePositions() == 78));
        assertFalse(prefs().getBoolean(MainActivity.FIRST_RUN, true));
    }

    @Test
    public void welcomeButtonStartsAGameAndTheWelcomeShowsOnlyOnce() {
        leaveWelcome(true, false);

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Once the flag is stored, a new start must not launch the welcome again.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void goingBackFromTheWelcomeAlsoStartsAGame() {
        leaveWelcome(false, false);
    }

    @Test
    public void goingBackFromTheWelcomeAfterATurnStartsAGame() {
        leaveWelcome(false, true);
        waitForUser();
    }

    /** Each frame from the third ball's entry until the user is to move, Help is opened and closed. */
    @Test
    public void firstAiTurnInterruptedByHelpPlacesThreeBalls() {
        boolean waiting = false;
        // Each round starts over from a fresh install and plays one more frame before the pause,
        // stop and restart. closeActivity and newProcess are called by hand because JUnit runs
        // them only around the whole test. The loop stops after the first round in which the board
        // already waited for the user, so every frame of the AI's turn is tried once.
        for (int frames = 0; !waiting; frames++) {
            closeActivity();
            newProcess();
            prefs().edit().clear().commit();
            context().deleteFile("board_data.sav");
            leaveWelcome(true, false);
            Host.frames(controller.get(), frames);
            waiting = ReflectionHelpers.getField(board(), "mWaitingForUser");
            controller.pause().stop().restart().resume();
            waitForUser();
            assertEquals("interrupted after " + frames + " frames", 78, model().getNumberOfFreePositions());
        }
    }
}
