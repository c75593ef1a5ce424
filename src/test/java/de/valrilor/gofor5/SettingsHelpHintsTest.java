/*
 * Exercises the screens that MainActivity opens, and its hints. Settings are opened through the
 * toolbar button, run in their own controller and handed back with their result code and intent as
 * the system would. The tests then check the stored preferences and their effect on a scoring
 * move: no slide animation and no score sound. Help is checked for its rule groups and the rows of
 * its point table. The preview slot and the action buttons are checked for their toasts.
 */
package de.valrilor.gofor5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The settings and help screens, and the hints on the main screen. */
public class SettingsHelpHintsTest extends AppTest {

    /**
     * Holds the request from the last openSettings, so that closeSettings returns the result for
     * that same request.
     */
    private Intent settingsRequest;

    private SettingsActivity openSettings() {
        controller.get().findViewById(R.id.ibtnActionSettings).performClick();
        settingsRequest = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // MainActivity is paused and stopped while the settings show, so that returnFrom can
        // restart it.
        controller.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, settingsRequest).setup().get();
    }

    private void closeSettings(SettingsActivity settings) {
        assertTrue(settings.isFinishing());
        returnFrom(settingsRequest, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    @Test
    public void settingsComeBackAppliedAndStored() throws IOException {
        // The same board as the scoring test, so that moving 49 to 40 later scores and shows
        // whether the slide and the sound happen.
        saveGame(board(36, 1, 37, 1, 38, 1, 39, 1, 49, 1), (byte) 2, (byte) 3, (byte) 4);
        start();
        SettingsActivity settings = openSettings();
        SwitchCompat sounds = settings.findViewById(R.id.switchPlaySounds);
        SwitchCompat animations = settings.findViewById(R.id.switchShowAnimations);
        SeekBar speed = settings.findViewById(R.id.sbSettingsVelocity);
        // With nothing stored, the screen shows sounds and animations on and the speed at 50.
        assertTrue(sounds.isChecked());
        assertTrue(animations.isChecked());
        assertEquals(50, speed.getProgress());
        speed.setProgress(80);
        sounds.performClick();
        settings.findViewById(R.id.btnBack).performClick();
        closeSettings(settings);
        assertFalse(prefs().getBoolean(MainActivity.PLAY_SOUNDS, true));
        // Progress 80 is stored as the scale 0.2, and the second visit shows 80 again, so the two
        // values convert back and forth.
        assertEquals(0.2f, prefs().getFloat(MainActivity.ANIMATION_SCALE, 0), 0.001f);

        settings = openSettings();
        animations = settings.findViewById(R.id.switchShowAnimations);
        speed = settings.findViewById(R.id.sbSettingsVelocity);
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switchPlaySounds)).isChecked());
        assertEquals(80, speed.getProgress());
        animations.performClick();
        // Turning animations off disables the speed bar and greys its title to the secondary text
        // colour.
        assertFalse(speed.isEnabled());
        assertEquals(ContextCompat.getColor(settings, R.color.sec_text_color),
                ((TextView) settings.findViewById(R.id.tvVelocityTitle)).getCurrentTextColor());
        settings.findViewById(R.id.btnBack).performClick();
        closeSettings(settings);
        assertFalse(prefs().getBoolean(MainActivity.SHOW_ANIMATIONS, true));

        // The listener records whether the slide of the moving ball starts; with animations off it
        // must not.
        boolean[] slid = new boolean[1];
        AnimatorSet slide = ReflectionHelpers.getField(board(), "myTranslateAnimatorSet");
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                slid[0] = true;
            }
        });
        tap(49);
        tap(40);
        waitForUser();
        // The move still scores 15, but neither the slide ran nor the score sound played.
        assertEquals("15", text(R.id.tvScore));
        assertFalse(slid[0]);
        SoundPool pool = ReflectionHelpers.getField(controller.get(), "mSoundPool");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.score));
    }

    @Test
    public void systemBackLeavesTheSettingsAsTheyWere() throws IOException {
        saveGame(board(0, 5), (byte) 2, (byte) 3, (byte) 4);
        start();
        SettingsActivity settings = openSettings();
        ((SwitchCompat) settings.findViewById(R.id.switchPlaySounds)).performClick();
        ((SwitchCompat) settings.findViewById(R.id.switchShowAnimations)).performClick();
        // Going back after flipping both switches gives RESULT_CANCELED, stores neither key, and
        // MainActivity keeps sounds on.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        closeSettings(settings);
        assertFalse(prefs().contains(MainActivity.PLAY_SOUNDS));
        assertFalse(prefs().contains(MainActivity.SHOW_ANIMATIONS));
        assertTrue((boolean) ReflectionHelpers.getField(controller.get(), "mPlaySounds"));
    }

    @Test
    public void helpShowsTheRulesWithThePointTable() throws IOException {
        saveGame(board(0, 5), (byte) 2, (byte) 3, (byte) 4);
        start();
        controller.get().findViewById(R.id.ibtnActionHelp).performClick();
        // Help is started without a request for a result, so its intent comes from
        // getNextStartedActivity.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        ExpandableListView rules = help.get().findViewById(R.id.expandableListForRules);
        assertEquals(5, rules.getExpandableListAdapter().getGroupCount());

        // Group 2 is expanded, and three frames let the list lay out its rows. Each row that is a
        // ViewGroup is read as its TextViews joined by bars, so a two-column row becomes |A|B.
        rules.expandGroup(2);
        Host.frames(help.get(), 3);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rules.getChildCount(); i++) {
            View row = rules.getChildAt(i);
            if (row instanceof ViewGroup) {
                StringBuilder text = new StringBuilder();
                for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                    text.append('|').append(((TextView) ((ViewGroup) row).getChildAt(j)).getText());
                }
                rows.add(text.toString());
            }
        }
        // One row holds the general points text alone. Another holds the SevenA and SevenB texts
        // side by side.
        assertTrue(rows.contains("|" + help.get().getString(R.string.sRulesPointsGeneral)));
        assertTrue(rows.contains("|" + help.get().getString(R.string.sRulesPointsSevenA)
                + "|" + help.get().getString(R.string.sRulesPointsSevenB)));
        help.pause().stop().destroy();
    }

    @Test
    public void previewSlotAndActionButtonsShowTheirHints() throws IOException {
        saveGame(board(0, 5), (byte) 2, (byte) 3, (byte) 4);
        start();
        // A short click on a preview slot toasts the preview hint. A long click on each action
        // button must be handled and must toast the text in the button's tag.
        controller.get().findViewById(R.id.ivPreview2).performClick();
        assertEquals(controller.get().getString(R.string.sPreviewHint), toastText());
        for (int id : new int[] {R.id.ibtnActionNewGame, R.id.ibtnActionHelp, R.id.ibtnActionSettings}) {
            View button = controller.get().findViewById(id);
            assertTrue(button.performLongClick());
            assertEquals(button.getTag(), toastText());
        }
    }
}
