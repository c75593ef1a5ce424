/*
 * Edits three game settings passed in by the launching activity: whether to show animations,
 * whether to play sounds, and the animation scale. The scale is shown inverted on a seekbar with
 * progress 0 to 100, so a lower scale means a higher progress. The seekbar, its title and its
 * icons are greyed while animations are off. Pressing the back button packs the current switch
 * states and the scale derived from the seekbar into a result intent and finishes.
 */
package de.valrilor.gofor5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {
    private final String TAG = "Go for 5  Settings";

    ImageButton btnBack;
    TextView tvVelocityTitle;
    ImageView ivLow, ivHigh;
    SwitchCompat swShowAnimations;
    SwitchCompat swPlaySounds;
    SeekBar sbVelocity;

    private boolean mShowAnimations, mPlaySounds;   // deduced from intent
    private float mAnimScale;                       // retrieved from intent


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // own title
        TextView tvActivityTitle = findViewById(R.id.tvActivityTitle);
        tvActivityTitle.setText(getString(R.string.action_settings));

        Intent intent = getIntent();
        // Missing extras default to animations and sounds on and a scale of 0.5.
        mShowAnimations = intent.getBooleanExtra(MainActivity.SHOW_ANIMATIONS, true);
        mPlaySounds = intent.getBooleanExtra(MainActivity.PLAY_SOUNDS, true);
        mAnimScale = intent.getFloatExtra(MainActivity.ANIMATION_SCALE, 0.5f);

        // set fields
        tvVelocityTitle = findViewById(R.id.tvVelocityTitle);
        ivLow = findViewById(R.id.ivSettingsLow);
        ivHigh = findViewById(R.id.ivSettingsHigh);
        sbVelocity = findViewById(R.id.sbSettingsVelocity);
        // All four views must be found before initSeekBar and the following setSeekbarEnabled call
        // use them.
        initSeekBar();

        // initialise seekbar state
        setSeekbarEnabled(mShowAnimations);

        // switches
        swShowAnimations = findViewById(R.id.switchShowAnimations);
        // The listener is attached before setChecked; it fires only if that call changes the
        // switch state, and the seekbar was already set from the same value just above.
        swShowAnimations.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // en- or disable the velocity slider, depending on the checked state
                setSeekbarEnabled(isChecked);
            }
        });
        // initialise the state
        swShowAnimations.setChecked(mShowAnimations);

        swPlaySounds = findViewById(R.id.switchPlaySounds);
        swPlaySounds.setChecked(mPlaySounds);

        // back button
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button sets a result; finishing any other way returns RESULT_CANCELED
                // to the caller without these extras.
                Intent intent = new Intent();
                Log.i(TAG, "onClick Back show anims " + swShowAnimations.isChecked() + ", scale = " + getAnimationScale());
                intent.putExtra(MainActivity.PLAY_SOUNDS, swPlaySounds.isChecked());
                intent.putExtra(MainActivity.SHOW_ANIMATIONS, swShowAnimations.isChecked());
                intent.putExtra(MainActivity.ANIMATION_SCALE, getAnimationScale());
                // Activity finished => back to main ok
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }


    // (un)greys the seekbar in accordance with whether animations are shown or not
    private void setSeekbarEnabled(boolean enable) {
        // The same colour tints the title and both icons; the previous filter is cleared before
        // the new one is applied.
        int color = ContextCompat.getColor(this, (enable) ? R.color.text_color : R.color.sec_text_color);

        sbVelocity.setEnabled(enable);
        tvVelocityTitle.setTextColor(color);

        ivHigh.clearColorFilter();
        ivLow.clearColorFilter();
        ivHigh.setColorFilter(color);
        ivLow.setColorFilter(color);
    }


    private void initSeekBar() {
        // convert the scale to progress, e.g. 0.5 to 50 and 0.0 to 100
        int sbState = (int) (((1f - mAnimScale) * 100 + 0.5f));

        // Only the upper end is clamped: a negative scale would exceed 100, while a scale above 1
        // gives a negative value.
        sbVelocity.setProgress(Math.min(sbState, 100));
    }


    /**
     * Inverts initSeekBar: progress 50 gives 0.5, while progress 100 gives 0, which is raised to
     * 0.1. So a scale of 0.05 passed in comes back as 0.1 even if the slider is never moved.
     */
    private float getAnimationScale() {
        // inverted seekbar progress, at least 0.1
        return Math.max(1f - sbVelocity.getProgress() / 100f, 0.1f);
    }
}
