/*
 * Runs the main screen of a board game in which the AI places three previewed colored items at
 * random free cells and the user then moves one item along a found path, scoring when GameModel
 * reports cleared positions. The activity sits between the Board fragment, which draws and
 * animates, and the GameModel fragment, which holds the cells and evaluates moves; each step calls
 * into one of them and continues from its callback. Before each step the turn, the pending step
 * and the chosen cells are written to SharedPreferences, and onResume replays the interrupted step
 * after a restart. Board cells and preview colors persist in a private file; scores and settings
 * persist in preferences.
 */
package de.valrilor.gofor5;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity
        implements GameModel.GameListener, Board.GameController, View.OnClickListener, View.OnLongClickListener {


    static final String PLAY_SOUNDS = "play_sounds";
    static final String SHOW_ANIMATIONS = "show_animations";
    static final String ANIMATION_SCALE = "animation_scale";
    static final String FIRST_RUN = "first_run";
    static final String FIRST_RUN_WELCOME = "show_welcome";
    static final String TAG = "Go for 5";
    static final String PENDING_STEP = "pending_step";
    private static final int WELCOME = 1;
    private static final int SETTINGS = 2;
    /**
     * The file holds 81 board bytes followed by the 3 preview color bytes, in the order
     * saveAllData writes them and loadBoardData reads them.
     */
    private static final String BOARD_DATA_SAV = "board_data.sav";
    private static final String HIGHSCORE = "Highscore";
    private static final String SCORE = "Score";
    private static final String START_POSITION = "start_pos";
    private static final String TARGET_POSITION = "target_pos";
    /**
     * Together with PENDING_STEP, START_POSITION, TARGET_POSITION and PREVIEW_INDEX, records where
     * a turn was interrupted; setFlagMovePending and setFlagResultPending write these keys and
     * onResume reads them.
     */
    private static final String CURRENT_PLAYER_IS_USER = "current_player_user";
    private static final String BOARD = "myBoard";
    private static final String GAME = "myGame";
    private static final String PREVIEW_INDEX = "preview_index";
    private Board mBoard;
    private boolean mPlaySounds;
    private boolean mShowAnimations;
    private SharedPreferences mSharedPreferences;
    private TextView tvScore;
    private int mScore;
    private TextView tvHiscore;
    private int mHiScore;
    private GameModel mGameModel;
    /**
     * Set when no saved board could be loaded or the welcome screen returned OK; onResume acts on
     * it only once FIRST_RUN has been cleared.
     */
    private boolean mShouldStartNewGame = false;
    /**
     * Reused output buffer for getLocationInWindow in the click handlers.
     */
    private int[] mCoordinates = new int[2];
    private ColorCombo mColorCombo;
    private SoundPool mSoundPool;
    private int mSoundHiScore;
    private int mSoundScore;
    private float mAnimationScale;
    private Animation myShrinkAnimation;
    private Animation myExpandAnimation;
    private ImageView[] ivPreview;
    private MyAnimationListener myAnimationListener;
    /**
     * During an AI turn, the index of the preview slot whose item is being placed; reaching
     * previewColors.length ends the AI turn.
     */
    private int mNewItemCounter;
    /**
     * True from onCreate until the first onResume, so the saved step is replayed once per activity
     * instance and not on every resume after a pause.
     */
    private boolean mActivityJustCreated;
    /**
     * Colors of the three items the AI places next, one per preview slot; written to the save file
     * and to the instance state bundle.
     */
    private byte[] previewColors;
    private static final String PREVIEW_COLORS = "previewcolors";
    private static final String SHOULD_START_NEW_GAME = "should_start_new_game";
    private Player mCurrentPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mActivityJustCreated = true;

        setUpActionBar();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        tvHiscore = findViewById(R.id.tvHiScore);
        Drawable d = ContextCompat.getDrawable(this, R.drawable.hiscore);
        d.setColorFilter(ContextCompat.getColor(this, R.color.logo_bar), PorterDuff.Mode.MULTIPLY);
        tvHiscore.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null); // als left- drawable
        tvScore = findViewById(R.id.tvScore);
        mHiScore = mSharedPreferences.getInt(HIGHSCORE, 0);
        tvHiscore.setText(" " + mHiScore);
        mScore = mSharedPreferences.getInt(SCORE, 0);
        tvScore.setText("" + mScore);

        setupPreview();
        mPlaySounds = mSharedPreferences.getBoolean(PLAY_SOUNDS, true);
        mShowAnimations = mSharedPreferences.getBoolean(SHOW_ANIMATIONS, true);
        mAnimationScale = mSharedPreferences.getFloat(ANIMATION_SCALE, 0.5f);
        myExpandAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.expand);
        // Duration is minimum plus preview times scale, and the +0.5f rounds the long cast; e.g. a
        // minimum of 100, a preview of 400 and scale 0.5 give 300.5, stored as 300 ms.
        myExpandAnimation.setDuration((long) (getResources().getInteger(R.integer.animation_duration_minimum)
                + getResources().getInteger(R.integer.animation_duration_preview) * mAnimationScale + 0.5f));
        myShrinkAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shrink);
        myAnimationListener = new MyAnimationListener();
        myShrinkAnimation.setAnimationListener(myAnimationListener);
        myShrinkAnimation.setDuration((long) (getResources().getInteger(R.integer.animation_duration_minimum)
                + getResources().getInteger(R.integer.animation_duration_preview) * mAnimationScale + 0.5f));

        // Fragments are looked up by tag first, so a recreated activity reuses the ones the
        // FragmentManager restored instead of adding duplicates.
        mBoard = (Board) getSupportFragmentManager().findFragmentByTag(BOARD);
        if (mBoard == null) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mBoard = new Board();
            transaction.add(R.id.container_grid_layout, mBoard, BOARD).commit();
        }

        FragmentManager fm = getSupportFragmentManager();
        mGameModel = (GameModel) fm.findFragmentByTag(GAME);
        if (mGameModel == null) {
            Log.i(TAG, "onCreate() adding game (model) fragment ");
            mGameModel = GameModel.getInstance();
            fm.beginTransaction().add(mGameModel, GAME).commit();
            // A freshly created model is filled from the save file; when that fails (no file or
            // fewer than 84 bytes) a new game is scheduled for onResume.
            mShouldStartNewGame = !loadBoardData();
          } else {
            // The model fragment survived recreation or was restored with its saved board, so the
            // board is in it and only the preview colors and a scheduled new game need to come
            // back from the bundle written in onSaveInstanceState.
            previewColors = savedInstanceState.getByteArray(PREVIEW_COLORS);
            mShouldStartNewGame = savedInstanceState.getBoolean(SHOULD_START_NEW_GAME);
        }

        mGameModel.registerAsCallback(this);
        mColorCombo = new ColorCombo(this);
        Log.i(TAG, "onCreate mShouldStartNEwGame = " + mShouldStartNewGame);
        // The welcome screen opens on first run; FIRST_RUN_WELCOME marks it as already launched so
        // a recreation while it is showing does not open it again, and the result handler clears
        // both flags.
        if (mSharedPreferences.getBoolean(FIRST_RUN, true)
                && !(mSharedPreferences.getBoolean(FIRST_RUN_WELCOME, false))) {
            Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
            startActivityForResult(intent, WELCOME);
            mSharedPreferences.edit().putBoolean(FIRST_RUN_WELCOME, true).apply();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByteArray(PREVIEW_COLORS, previewColors);
        outState.putBoolean(SHOULD_START_NEW_GAME, mShouldStartNewGame);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS: {
                if (resultCode == RESULT_OK) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    mPlaySounds = data.getBooleanExtra(PLAY_SOUNDS, true);
                    editor.putBoolean(PLAY_SOUNDS, mPlaySounds);
                    mShowAnimations = data.getBooleanExtra(SHOW_ANIMATIONS, true);
                    editor.putBoolean(SHOW_ANIMATIONS, mShowAnimations);
                    // Scale and durations change only while animations stay enabled; turning them
                    // off keeps the previous scale in memory and in preferences.
                    if (mShowAnimations) {
                        mAnimationScale = data.getFloatExtra(ANIMATION_SCALE, 0.5f);
                        myExpandAnimation.setDuration((long) (getResources().getInteger(R.integer.animation_duration_minimum)
                                + getResources().getInteger(R.integer.animation_duration_preview) * mAnimationScale + 0.5f));
                        myShrinkAnimation.setDuration((long) (getResources().getInteger(R.integer.animation_duration_minimum)
                                + getResources().getInteger(R.integer.animation_duration_preview) * mAnimationScale + 0.5f));
                        editor.putFloat(ANIMATION_SCALE, mAnimationScale);
                    }
                    editor.apply();
                }
                break;
            }
            case WELCOME: {
                if (resultCode == RESULT_OK) {

                    // A confirmed welcome schedules a new game; onActivityResult runs before
                    // onResume, which then sees FIRST_RUN cleared and starts it.
                    mShouldStartNewGame = true;
                    Log.i(TAG, "onActivityResult OK");
                } else {
                    Log.i(TAG, "onActivityResult CANCELED");
                }
                // Clearing FIRST_RUN on either result keeps the welcome screen from showing again.
                mSharedPreferences.edit().putBoolean(FIRST_RUN, false).remove(FIRST_RUN_WELCOME).apply();
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // API levels below 21 use the older SoundPool constructor, newer ones the Builder with
        // game audio attributes; both allow two streams at once.
        if (Build.VERSION.SDK_INT < 21) {
            mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

        } else {
            mSoundPool = new SoundPool.Builder().setMaxStreams(2)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).build();
        }
        if (mSoundPool != null) {
            mSoundScore = mSoundPool.load(this, R.raw.score, 1);
            mSoundHiScore = mSoundPool.load(this, R.raw.hiscore, 1);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pool is released on every stop and rebuilt in onStart, which is why the play calls
        // check mSoundPool for null.
        mSoundPool.release();
        mSoundPool = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mShouldStartNewGame) {
            if (!mSharedPreferences.getBoolean(FIRST_RUN, true)) {
                Log.d(TAG, "onResume starting new game");
                mShouldStartNewGame = false;
                mActivityJustCreated = false;
                startNewGame();
            }
        } else {
            Log.d(TAG, "onResume() activity just created = " + mActivityJustCreated);
            if (mActivityJustCreated) {

                mActivityJustCreated = false;
                // Redraws the restored model, then dispatches on the saved turn and step; a
                // missing turn flag means the AI.
                mBoard.restoreBoard(mGameModel.getBoardData());
                mCurrentPlayer = mSharedPreferences.getBoolean(CURRENT_PLAYER_IS_USER, false) ? Player.USER : Player.AI;
                Step step = Step.valueOf(mSharedPreferences.getString(PENDING_STEP, Step.NONE.name()));
                int targetPosition = mSharedPreferences.getInt(TARGET_POSITION, -1);
                // For the AI, PREVIEW_INDEX tells which preview items are already placed; a MOVE
                // with a target means the item is already in the model and only its check remains,
                // while a target of -1 redoes the insert. RESULT re-runs the check at the target.
                if (mCurrentPlayer == Player.AI) {
                    mNewItemCounter = mSharedPreferences.getInt(PREVIEW_INDEX, 0);
                    showPreview(mNewItemCounter);
                    switch (step) {
                        case MOVE:
                            if (targetPosition > -1)
                                onInsertItemFinished(targetPosition);
                            else insertNextItem();
                            break;
                        case RESULT:
                            mGameModel.checkResult(targetPosition);
                            break;
                    }
                } else {
                    // For the user, a MOVE with a target repeats the path search from the saved
                    // start; without a target the board simply waits for input.
                    showPreview(false);
                    int start = mSharedPreferences.getInt(START_POSITION, -1);
                    switch (step) {
                        case MOVE:
                            if (targetPosition > -1)
                                findPath(start, targetPosition);
                            else mBoard.setWaitingForUser(true);
                            break;
                        case RESULT:
                            mGameModel.checkResult(targetPosition);
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the file and preferences in step with the model whenever the
        // activity leaves the foreground.
        saveAllData();
        Log.i(TAG, "onPause() ------- saved data");
        super.onPause();
    }

    @Override
    public void onNewGameReady() {
        // Hands previewColors to ColorCombo.getRandomColors, then starts the AI turn, which places
        // the items listed in previewColors.
        ColorCombo.getRandomColors(previewColors);
        nextPlayer(Player.AI);
    }

    @Override
    public int getColorIndex(int position) {
        return mGameModel.getColorIndexForPosition(position);
    }

    @Override
    public PorterDuffColorFilter getColorFilterMultiply(int colorIndex) {
        return mColorCombo.getColorFilterModeMultiply(colorIndex);
    }

    @Override
    public PorterDuffColorFilter getColorFilterAtop(int colorIndex) {
        return mColorCombo.getColorFilterModeAtop(colorIndex);
    }

    @Override
    public void onPathFound(int[] path) {
        // path[0] is the destination, and the last entry before the first -1 (or the array end) is
        // the start; e.g. {12, 13, 22, -1} gives numberOfFields 3, start 22 and end 12.
        if (path != null && path.length >= 2) {
            int len = path.length;
            int end = path[0];
            int numberOfFields = len;
            for (int i = 1; i < len; i++) {
                if (path[i] == -1) {
                    numberOfFields = i;
                    break;
                }
            }
            int start = path[numberOfFields - 1];
            // The model is moved and RESULT is flagged before the board animates, so an
            // interruption mid-animation resumes with the result check rather than a second move.
            mGameModel.moveTo(start, end);
            setFlagResultPending();
            if (mShowAnimations)
                mBoard.moveItem(path, numberOfFields, mAnimationScale);
            else mBoard.moveItem(start, end);
        } else {
            // A null path or one with fewer than two entries means no route; the user move is
            // reset to an unset start and target so a resume waits for input again.
            MyToast.doShow(this, getString(R.string.sNoPath), false);
            setFlagMovePending(-1, -1);
            mBoard.setWaitingForUser(true);
        }

    }

    /**
     * Records a pending MOVE for the current player; from is the preview index for the AI or the
     * start cell for the user, and to is the target cell or -1 if none is chosen yet. Only the key
     * matching the player is overwritten, so the other keeps its old value.
     */
    private void setFlagMovePending(int from, int to) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean(CURRENT_PLAYER_IS_USER, mCurrentPlayer == Player.USER)
                .putString(PENDING_STEP, Step.MOVE.name());
        if (mCurrentPlayer == Player.AI) {
            edit.putInt(PREVIEW_INDEX, from);
        } else {
            edit.putInt(START_POSITION, from);
        }
        edit.putInt(TARGET_POSITION, to).apply();
    }

    /**
     * Only the step changes; the turn and target stored by the preceding setFlagMovePending stay,
     * and onResume's RESULT branch checks at that target.
     */
    private void setFlagResultPending() {
        mSharedPreferences
                .edit()
                .putString(PENDING_STEP, Step.RESULT.name())
                .apply();
    }

    @Override
    public void onMoveItemFinished(int checkedPosition) {
        setFlagResultPending();
        mGameModel.checkResult(checkedPosition);
    }

    @Override
    public void onMoveEvaluated(int[] results) {
        // results[1] holds the points, and entries from index 2 on are the cleared positions;
        // results[0] is not used here.
        int addToScore = results[1];
        if (addToScore > 0) {
            updateScore(addToScore);
            if (mSoundPool != null && mPlaySounds) {
                mSoundPool.play(mSoundScore, 0.5f, 0.5f, 0, 0, 1f);
            }
            if (mShowAnimations) {
                // The positions are copied for the board's animated clear, and each one is also
                // cleared in the model once the fade colour has been read from it.
                int[] positions = Arrays.copyOfRange(results, 2, results.length);
                int color = mColorCombo.getMyColor(mGameModel.getColorIndexForPosition(results[2]));
                for (int j = 2; j < results.length; j++) {
                    mGameModel.clearPosition(results[j]);
                }
                mBoard.clearPositions(positions, color, mAnimationScale);
            } else {
                for (int j = 2; j < results.length; j++) {
                    mGameModel.clearPosition(results[j]);
                    mBoard.clearPosition(results[j]);
                }
            }
        }
        // For the AI, each evaluated insert advances to the next preview slot; after the last slot
        // the user moves if any cell is free, otherwise the game ends with a toast.
        if (mCurrentPlayer == Player.AI) {

            ++mNewItemCounter;
            if (mNewItemCounter >= previewColors.length) {
                if (mGameModel.getNumberOfFreePositions() > 0) {
                    nextPlayer(Player.USER);
                } else
                    MyToast.doShow(this, "Game Over", false);

            } else {
                setFlagMovePending(mNewItemCounter, -1);
                insertNextItem();
            }
        } else {
            // A user move that scores nothing hands the turn to the AI; a scoring move leaves the
            // user to move again.
            if (addToScore == 0) {
                nextPlayer(Player.AI);
            } else {
                setFlagMovePending(-1, -1);
                mBoard.setWaitingForUser(true);
            }
        }
    }

    @Override
    public boolean isPositionFree(int position) {
        return mGameModel.isPositionFree(position);
    }

    @Override
    public void onInsertItemFinished(int position) {
        // The insert is already in the model, so flagging RESULT first lets a restart go straight
        // to checking the inserted position.
        setFlagResultPending();
        mGameModel.checkResult(position);
    }

    @Override
    public void findPath(int start, int end) {
        // Storing both cells first means a restart repeats the search; the model answers through
        // onPathFound.
        setFlagMovePending(start, end);
        mGameModel.findPath(start, end);
    }

    @Override
    public void onClick(View v) {
        v.getLocationInWindow(mCoordinates);
        // Places the preview hint at the tapped view's window position, lifted by 35 dp rounded to
        // whole pixels.
        MyToast.doShow(this, getString(R.string.sPreviewHint), false, Gravity.LEFT | Gravity.TOP, mCoordinates[0], mCoordinates[1] - (int) (Utils.convertDpToPixel(35, this) + 0.5f));
    }

    @Override
    public boolean onLongClick(View v) {
        v.getLocationInWindow(mCoordinates);
        // Shows the view's tag text; a view at least 50 dp from the left gets the toast 35 dp
        // below it, and one nearer the left edge gets it 60 dp to its right.
        if (Utils.convertPixelsToDp(mCoordinates[0], this) >= 50) {
            MyToast.doShow(this, v.getTag().toString(), false, Gravity.LEFT | Gravity.TOP, mCoordinates[0], mCoordinates[1] + (int) (Utils.convertDpToPixel(35, this) + 0.5f));
        } else {
            MyToast.doShow(this, v.getTag().toString(), false, Gravity.LEFT | Gravity.TOP, mCoordinates[0] + (int) (Utils.convertDpToPixel(60, this) + 0.5f), mCoordinates[1]);
        }
        return true;
    }

    private void insertNextItem() {
        // Places previewColors[mNewItemCounter] at a free cell chosen by the model; -1 means no
        // free cell, which ends the game with the target left unset.
        byte newColor = previewColors[mNewItemCounter];
        int newPosition = mGameModel.insertAtRandomPosition(newColor);
        if (newPosition == -1) {
            MyToast.doShow(this, "Game Over", false);
            setFlagMovePending(mNewItemCounter, -1);
        } else {
            // The target is saved before any drawing, so a restart resumes with the check instead
            // of inserting again.
            setFlagMovePending(mNewItemCounter, newPosition);
            // With animations, the preview slot shrinks and the shared listener, primed with slot,
            // cell and color, puts the item on the board when the shrink ends; each init call
            // overwrites those three values.
            if (mShowAnimations) {
                ivPreview[mNewItemCounter].setAnimation(myShrinkAnimation);
                ivPreview[mNewItemCounter].setBackgroundColor(ContextCompat.getColor(MainActivity.this, (R.color.nice_background)));
                myAnimationListener.init(mNewItemCounter, newPosition, newColor);
                myShrinkAnimation.startNow();
            } else {
                ivPreview[mNewItemCounter].clearColorFilter();
                mBoard.insertItem(newPosition, newColor);
            }
        }
    }

    /**
     * Adds the points, then shows and stores the total; when it passes the high score, the
     * high-score sound plays at priority 1 (the score sound uses 0) and the new high score is
     * stored.
     */
    private void updateScore(int addToScore) {
        mScore += addToScore;
        String newScore = " " + mScore;
        tvScore.setText(newScore);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SCORE, mScore);
        if (mHiScore < mScore) {
            if (mSoundPool != null && mPlaySounds) {
                mSoundPool.play(mSoundHiScore, 0.5f, 0.5f, 1, 0, 1f);
            }
            mHiScore = mScore;
            tvHiscore.setText(newScore);
            editor.putInt(HIGHSCORE, mScore);
        }
        editor.apply();
    }

    /**
     * An AI turn restarts at preview slot 0 and places the first item, and onMoveEvaluated carries
     * it on from there. A user turn first shows the colors the AI will place next, saves
     * everything and waits for input.
     */
    private void nextPlayer(Player player) {
        mCurrentPlayer = player;
        if (player == Player.AI) {
            mNewItemCounter = 0;
            setFlagMovePending(mNewItemCounter, -1);
            insertNextItem();
        } else {
            ColorCombo.getRandomColors(previewColors);
            showPreview(mShowAnimations);
            setFlagMovePending(-1, -1);
            saveAllData();
            mBoard.setWaitingForUser(true);
        }
    }

    /**
     * Resets the score, the model, the preview slots and the board; the AI's first turn is started
     * in onNewGameReady.
     */
    private void startNewGame() {
        tvScore.setText("0");
        mScore = 0;
        mSharedPreferences.edit()
                .putInt(SCORE, mScore)
                .apply();
        mGameModel.startNewGame();
        for (ImageView iv : ivPreview) {
            Utils.setFieldEmpty(iv);
        }
        mBoard.startNewGame();
    }

    /**
     * Slots before colorFromHere are emptied as already placed and the rest are tinted with their
     * colors; e.g. 1 empties slot 0 and tints slots 1 and 2.
     */
    private void showPreview(int colorFromHere) {
        int i;
        for (i = 0; i < colorFromHere; i++) {
            Utils.setFieldEmpty(ivPreview[i]);
        }
        for (i = colorFromHere; i < GameModel.NEW_ITEMS_PER_ROUND; i++) {
            ivPreview[i].setColorFilter(mColorCombo.getColorFilterModeMultiply(previewColors[i]));
        }
    }

    /**
     * Tints all three slots, and with animation also plays the expand animation on each.
     */
    private void showPreview(boolean withAnimation) {

        if (withAnimation) {
            for (int i = 0; i < GameModel.NEW_ITEMS_PER_ROUND; i++) {

                ivPreview[i].setColorFilter(mColorCombo.getColorFilterModeMultiply(previewColors[i]));
                ivPreview[i].startAnimation(myExpandAnimation);
            }
        } else {
            for (int i = 0; i < GameModel.NEW_ITEMS_PER_ROUND; i++) {
                ivPreview[i].setColorFilter(mColorCombo.getColorFilterModeMultiply(previewColors[i]));
            }

        }
    }

    private void setUpActionBar() {
        ImageButton ibtnNewGame = findViewById(R.id.ibtnActionNewGame);
        ibtnNewGame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startNewGame();
            }
        });
        ibtnNewGame.setOnLongClickListener(this);

        ImageButton ibtnHelp = findViewById(R.id.ibtnActionHelp);
        ibtnHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });
        ibtnHelp.setOnLongClickListener(this);

        ImageButton ibtnSettings = findViewById(R.id.ibtnActionSettings);
        ibtnSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
        ibtnSettings.setOnLongClickListener(this);
    }

    /**
     * Creates the three preview slots and previewColors; tapping a slot shows the hint in onClick.
     */
    private void setupPreview() {
        ivPreview = new ImageView[GameModel.NEW_ITEMS_PER_ROUND];
        ivPreview[0] = findViewById(R.id.ivPreview1);
        ivPreview[1] = findViewById(R.id.ivPreview2);
        ivPreview[2] = findViewById(R.id.ivPreview3);
        for (ImageView iv : ivPreview) {
            iv.setOnClickListener(this);
        }

        previewColors = new byte[GameModel.NEW_ITEMS_PER_ROUND];
    }

    /**
     * Passes the current settings to the settings screen; they come back under the same keys in
     * onActivityResult.
     */
    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra(PLAY_SOUNDS, mPlaySounds);
        intent.putExtra(SHOW_ANIMATIONS, mShowAnimations);
        intent.putExtra(ANIMATION_SCALE, mAnimationScale);
        startActivityForResult(intent, SETTINGS);
    }

    /**
     * Board bytes and then preview colors overwrite the private file; a write failure is only
     * logged, and the scores and the board fragment's own data are saved regardless.
     */
    private void saveAllData() {
        try {
            FileOutputStream fos = openFileOutput(BOARD_DATA_SAV, MODE_PRIVATE);
            fos.write(mGameModel.getBoardData());
            fos.write(previewColors);
            fos.close();
        } catch (Exception ex) {
            Log.e(TAG, "saveAllData " + ex.getMessage());
        }
        mSharedPreferences.edit()
                .putInt(HIGHSCORE, mHiScore)
                .putInt(SCORE, mScore)
                .apply();
        mBoard.saveAllData();
    }

    /**
     * Reads at most 100 bytes; fewer than 84 counts as an incomplete save. Bytes 0 to 80 are the
     * board and 81 to 83 the preview colors; a missing file also returns false.
     */
    private boolean loadBoardData() {
        try {
            FileInputStream fi = openFileInput(BOARD_DATA_SAV);
            byte[] bb = new byte[128];
            int count = fi.read(bb, 0, 100);
            fi.close();
            if (count < 84) {
                Log.e(TAG, "loadBoardData(): zu wenige bytes gelesen - starte neues Spiel");
                return false;
            }
            mGameModel.setBoardData(Arrays.copyOfRange(bb, 0, 81));
            previewColors = Arrays.copyOfRange(bb, 81, 84);
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException ex) {
            Log.e(TAG, "loadBoardData " + ex.getMessage());
        }
        return true;
    }

    /**
     * Stored by name() and read back with valueOf, so renaming a constant breaks resuming from
     * existing preferences.
     */
    enum Step {NONE, MOVE, RESULT, PUBLISH}

    private enum Player {AI, USER}


    /**
     * Completes an animated AI insert: when the preview slot's shrink animation ends, it empties
     * the slot and inserts the item on the board at the current animation scale.
     */
    private class MyAnimationListener implements Animation.AnimationListener {

        int index, newColor, newPosition;

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            ivPreview[index].setBackgroundResource(R.drawable.leer);
            Utils.setFieldEmpty(ivPreview[index]);
            mBoard.insertItem(newPosition, newColor, MainActivity.this.mAnimationScale);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        void init(int index, int newPosition, int newColor) {
            this.index = index;
            this.newColor = newColor;
            this.newPosition = newPosition;
        }
    }
}
