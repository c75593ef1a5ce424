package de.valrilor.gofor5;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as a fresh install in its host, Robolectric: MainActivity opens the welcome
 * screen, its button is pressed, and frames are drawn until the AI's first three balls stand on
 * the board. Writes a picture of both screens. Run it with the README's start command; the
 * default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @After
    public void resetExecutor() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent welcomeIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause().stop();

        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup();
        Host.frames(welcome.get(), 5);
        System.out.println("Welcome screen: " + Host.picture(welcome.get(), "welcome"));
        welcome.get().findViewById(R.id.btnWelcomeOk).performClick();
        int resultCode = shadowOf(welcome.get()).getResultCode();
        welcome.pause().stop().destroy();

        main.restart();
        shadowOf(main.get()).receiveResult(welcomeIntent, resultCode, null);
        main.resume();
        GameModel model = (GameModel) main.get().getSupportFragmentManager().findFragmentByTag("myGame");
        Host.until(main.get(), () -> model.getNumberOfFreePositions() == 78);
        Host.frames(main.get(), 60);
        System.out.println("Main screen: " + Host.picture(main.get(), "main"));
        main.pause().stop().destroy();
    }
}
