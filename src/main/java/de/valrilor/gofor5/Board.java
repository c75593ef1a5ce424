/*
 * Shows the game grid, turns taps on its cells into ball selection and move requests, and plays
 * the insert, move and clear animations, reporting each finished step to the hosting activity
 * through GameController. Taps go from onClick to the controller (isPositionFree, findPath), and
 * the controller calls back into insertItem, moveItem and clearPositions, whose animator listeners
 * call onInsertItemFinished or onMoveItemFinished when done. All moving graphics are drawn on one
 * shared overlay ImageView, so only one insert or move animation can show at a time. onCreateView
 * must run first: it wires the animators, and its one-shot pre-draw listener measures the cell
 * size and window offsets that every positioning call relies on.
 */
package de.valrilor.gofor5;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Cells are the children of the grid, and a cell's child index is its board position as used by
 * the controller.
 */
public class Board extends Fragment implements View.OnClickListener {

    static final String TAG = "Go for 5 Board";

    /**
     * Length in milliseconds of each tile's fade-in when a new game starts.
     */
    static final int DURATION = 375;
    /**
     * Per-cell stagger for the new-game layout animation, as a fraction of DURATION: 375 / 18750 =
     * 0.02, so each further cell starts about 7.5 ms later.
     */
    static final float DELAY = DURATION / 18750f;
    /**
     * Preference key under which the selected position survives a restart; -1 is stored when
     * nothing is selected.
     */
    private static final String HIGHLIGHTED_POSITION = "position";

    /**
     * Held weakly so the fragment does not keep the activity alive; every use checks get() for
     * null and then skips its work.
     */
    private WeakReference<GameController> mController;
    private MyGridLayout board;
    private LayoutAnimationController layoutAnimationController;
    private AccelerateDecelerateInterpolator accDecInterpolator = new AccelerateDecelerateInterpolator();
    private ImageView ivOverlay;
    private ValueAnimator myScaleAnimator;
    private MyScaleAnimatorListener myScaleAnimatorListener;
    private MyScaleUpdateListener myScaleUpdateListener;
    private ValueAnimator myAlphaAnimator;
    private MyAlphaUpdateListener myAlphaUpdateListener;
    private MyAlphaAnimatorListener myAlphaAnimatorListener;
    private AnimatorSet myTranslateAnimatorSet;
    private ObjectAnimator myTranslateXAnimator;
    private ObjectAnimator myTranslateYAnimator;
    private MyTranslateAnimatorListener myTranslateAnimatorListener;


    /**
     * Pixel size of one cell, set in the pre-draw pass; height copies width, so cells are treated
     * as square.
     */
    private int mMeasuredWidth;
    private int mMeasuredHeight;

    /**
     * Gate for taps: false while an animation or path search is running, so clicks in that time
     * are dropped.
     */
    private boolean mWaitingForUser;
    /**
     * Position of the selected ball, or -1 when none is selected.
     */
    private int mCheckedPosition = -1;

    /*
    Offsets der View in Relation zum Fenster.
     */
    private int mYOffset = 0;
    private int mXOffset = 0;

    /**
     * Scratch buffer for getLocationInWindow, reused by the pre-draw pass, moveItem and
     * highlightFirstPosition instead of allocating on each call.
     */
    private int[] mCoordinates = new int[2];


    public Board() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.board, container, false);
        ivOverlay = v.findViewById(R.id.overlay);
        board = v.findViewById(R.id.grid_layout);
        board.registerOnClickListener(this);
        // Restores the selection saved by saveAllData; it is only drawn once the pre-draw pass
        // knows cell sizes.
        mCheckedPosition = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(
                    HIGHLIGHTED_POSITION, -1);

        // Must run after ivOverlay is looked up, because the translate animators take it as their
        // target.
        setupAnimations();

        // Layout sizes are only known just before the first draw, so measuring waits for this
        // listener.
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                board.getLocationInWindow(mCoordinates);
                mXOffset = mCoordinates[0];
                mYOffset = mCoordinates[1];

                // Cell width is the grid width divided by its column count; e.g. a 900 px grid
                // with 9 columns would give 100 px.
                mMeasuredWidth = board.getMeasuredWidth() / MyGridLayout.NUMBER_OF_COLUMNS;
                mMeasuredHeight = mMeasuredWidth;

                // The insert animation grows the overlay from 4 px to a full cell.
                myScaleAnimator.setIntValues(4, mMeasuredWidth);

                /*
                Rand = Breite des Rahmens - Breite des Spielfelds
                 */
                FrameLayout frame = v.findViewById(R.id.frame_grid_layout);
                // When the frame is more than 2 px wider than the grid, half the difference is
                // taken off the x offset; e.g. a 1000 px frame around a 980 px grid lowers
                // mXOffset by 10, moving every overlay x position 10 px right.
                int differenz = frame.getMeasuredWidth() - board.getMeasuredWidth();
                if (differenz > 2) {
                    mXOffset -= (int) (differenz * 0.5);
                }

                // Redraws a restored selection now that cell size and offsets are set.
                if (mCheckedPosition >= 0) {
                    highlightFirstPosition(mCheckedPosition);
                }

                // Removed after one pass so offsets are not recomputed on every frame; returning
                // true lets this frame draw.
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement GameController; any other host fails at attach time.
        if (context instanceof GameController) {
            mController = new WeakReference<>((GameController) context);
        } else {
            throw new ClassCastException("Context must implement GameController!");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the next startNewGame builds a new controller and listener for the recreated
        // view.
        layoutAnimationController = null;
        // Each animator is cancelled before its listeners are removed, so a running animation
        // still delivers its end callback, and with it the controller's finish notification, once
        // before nothing more can call into the destroyed views.
        if (myAlphaAnimator.isStarted()) {
            myAlphaAnimator.cancel();
        }
        myAlphaAnimator.removeAllUpdateListeners();
        myAlphaAnimator.removeAllListeners();
        if (myScaleAnimator.isStarted()) {
            myScaleAnimator.cancel();
        }
        myScaleAnimator.removeAllUpdateListeners();
        myScaleAnimator.removeAllListeners();
        if (myTranslateAnimatorSet.isStarted()) {
            myTranslateAnimatorSet.cancel();
        }
        myTranslateAnimatorSet.removeAllListeners();
    }

    @Override
    public void onClick(View v) {
        GameController controller = mController.get();
        if (controller != null) {
            // The tapped cell's child index is its board position.
            int clickedPosition = board.indexOfChild(v);

            //Ball kann gerade nicht gewählt werden.
            if (!mWaitingForUser) {
                return;
            }
            // Cleared before any decision so a second tap during handling is ignored; each branch
            // that hands control back to the user sets it again.
            mWaitingForUser = false;

            // With a selection: tapping another ball moves the selection, tapping a free cell asks
            // for a path, tapping the same ball deselects it. Without one: tapping a ball selects
            // it, tapping a free cell does nothing.
            if (mCheckedPosition >= 0) {
                if (mCheckedPosition != clickedPosition) {
                    if (!controller.isPositionFree(clickedPosition)) {
                        //Anderer Ball wurde gewählt.
                        highlightFirstPosition(clickedPosition);
                        mWaitingForUser = true;
                        return;
                    }
                    // Returns with taps still blocked; the controller reopens them through
                    // setWaitingForUser once the path search or move is over.
                    controller.findPath(mCheckedPosition, clickedPosition);
                    return;
                } else {
                    //Ausgewählter Ball wurde unselektiert.
                    ivOverlay.setVisibility(View.INVISIBLE);
                    mCheckedPosition = -1;
                }
            } else if (!controller.isPositionFree(clickedPosition)) {
                highlightFirstPosition(clickedPosition);
            } else {
                mWaitingForUser = true;
                return;
            }
            mWaitingForUser = true;
        }
    }

    /**
     * Empties every cell, hides any selection and replays a fade-in of all cells; taps stay
     * blocked, and the controller is told through onNewGameReady when the layout animation ends.
     */
    void startNewGame(){
        mWaitingForUser = false;
        mCheckedPosition = -1;
        ivOverlay.setVisibility(View.INVISIBLE);
        for (int i = 0; i < board.getChildCount(); i++) {
            setFieldEmpty((MySimpleView) board.getChildAt(i));
        }

        // Built once per view; onDestroyView nulls it so a recreated view gets a listener bound to
        // the current grid.
        if (layoutAnimationController == null) {
            AnimationSet newGameAnimation = new AnimationSet(true);
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.tile_enter);
            newGameAnimation.addAnimation(fadeIn);
            newGameAnimation.setDuration(DURATION);
            newGameAnimation.setInterpolator(accDecInterpolator);
            board.setLayoutAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    GameController controller = mController.get();
                    if (controller != null) {
                        controller.onNewGameReady();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // ORDER_RANDOM with a 0.02 delay starts the cells in a random sequence instead of row
            // by row.
            layoutAnimationController = new LayoutAnimationController(newGameAnimation, DELAY);
            layoutAnimationController.setOrder(LayoutAnimationController.ORDER_RANDOM);

        }
        /*
        Sichtbarkeit umschalten, damit die Layout-Animation erneut abläuft.
         */
        board.setVisibility(View.GONE);
        board.setVisibility(View.VISIBLE);
        board.setLayoutAnimation(layoutAnimationController);
    }

    /**
     * Preview-Balls werden auf dem Spielfeld platziert.
     */
    void insertItem(int position, int colorIndex) {
        // Unanimated variant: tints the cell at once and reports completion before returning.
        GameController controller = mController.get();
        if (controller != null) {
            MySimpleView ivChild = (MySimpleView) board.getChildAt(position);
            ivChild.changeColorFilter(controller.getColorFilterMultiply(colorIndex), true);
            controller.onInsertItemFinished(position);
        }
    }

    /**
     * Animated insert: the overlay is placed over the target cell and scaled up from its centre;
     * the cell itself is tinted only when MyScaleAnimatorListener sees the end.
     */
    void insertItem(int position, int colorIndex, float animationScale) {

        MySimpleView ivChild = (MySimpleView) board.getChildAt(position);

        ViewGroup.LayoutParams lp = ivOverlay.getLayoutParams();
        lp.width = mMeasuredWidth;
        lp.height = mMeasuredHeight;
        ivOverlay.setLayoutParams(lp);

        int[] loc = new int[2];
        ivChild.getLocationInWindow(loc);

        // Overlay coordinates are relative to the grid, hence the cell's window position minus the
        // grid's offsets.
        int targetX = loc[0] - mXOffset;
        int targetY = loc[1] - mYOffset;

        ivOverlay.setX(targetX);
        ivOverlay.setY(targetY);
        ivOverlay.setVisibility(View.VISIBLE);
        ivOverlay.setBackgroundResource(R.drawable.leer);

        // initAnimation reads the overlay's current x and y as the cell corner, so setX and setY
        // above must come first.
        myScaleUpdateListener.initAnimation(ivOverlay, mMeasuredWidth);
        myScaleAnimatorListener.initScaleAnimatorListener(position, colorIndex);
        // Duration is minimum + preview × animationScale, rounded by adding 0.5 before truncating;
        // e.g. minimum 100, preview 200 and scale 0.5 give 200.5, so 200 ms. A scale of 0 leaves
        // just the minimum.
        myScaleAnimator.setDuration((long) (getResources().getInteger(R.integer.animation_duration_minimum) + getResources().getInteger(R.integer.animation_duration_preview) * animationScale + 0.5f));
        myScaleAnimator.start();
    }

    void moveItem(int startPosition, int endPosition){
        // Unanimated move: empties the start cell, tints the target with the colour the controller
        // already reports for it, then notifies and clears the selection.
        GameController controller = mController.get();
        if (controller != null) {
            clearPosition(startPosition);
            ivOverlay.setVisibility(View.INVISIBLE);

            MySimpleView iv = (MySimpleView) board.getChildAt(endPosition);
            iv.changeColorFilter(controller.getColorFilterMultiply(controller.getColorIndex(endPosition)), true);
            controller.onMoveItemFinished(endPosition);
            mCheckedPosition = -1;
        }
    }

    /**
     * path lists cells from target back to start: path[0] is the destination and
     * path[numberOfFields - 1] the origin. The overlay is moved through every cell of the path by
     * X and Y keyframes, and MyTranslateAnimatorListener empties the origin at start and fills the
     * destination at end.
     */
    void moveItem(final int[] path, int numberOfFields, float animationScale) {
        int numberOfFieldsMinus1 = numberOfFields - 1;

        float[] locationsX = new float[numberOfFields];
        float[] locationsY = new float[numberOfFields];
        // Walks path backwards so keyframes run origin first; e.g. path {12, 11, 10} with 3 fields
        // yields the locations of 10, 11, 12 in that order.
        for (int k = 0; k < numberOfFields; k++) {
            View v = board.getChildAt(path[numberOfFieldsMinus1 - k]);
            v.getLocationInWindow(mCoordinates);
            locationsX[k] = mCoordinates[0] - mXOffset;
            locationsY[k] = mCoordinates[1] - mYOffset;
        }
        myTranslateXAnimator.setFloatValues(locationsX);
        myTranslateYAnimator.setFloatValues(locationsY);
        myTranslateAnimatorListener.initTranslateAnimatorListener(path[numberOfFieldsMinus1], path[0]);

        //Dauer wächst mit der Anzahl der Felder im Pfad.
        myTranslateAnimatorSet.setDuration((long) (getResources().getInteger(R.integer.animation_duration_minimum) + getResources().getInteger(R.integer.animation_duration_move) * locationsX.length * animationScale + 0.5f));

        // The overlay starts on the origin cell with the ball background, so it covers the cell
        // the start listener empties.
        ViewGroup.LayoutParams lp = ivOverlay.getLayoutParams();
        View startView = board.getChildAt(path[numberOfFieldsMinus1]);
        lp.width = mMeasuredWidth;
        lp.height = mMeasuredHeight;
        startView.getLocationInWindow(mCoordinates);
        ivOverlay.setX(mCoordinates[0] - mXOffset);
        ivOverlay.setY(mCoordinates[1] - mYOffset);
        ivOverlay.setLayoutParams(lp);
        ivOverlay.setBackgroundResource(R.drawable.circle_shadow_background);

        myTranslateAnimatorSet.start();
    }

    void clearPosition(int position) {
        setFieldEmpty((MySimpleView) board.getChildAt(position));
    }

    /**
     * Fades the given cells from the colour's full alpha to 0; both alpha listeners keep the
     * positions array by reference and read it on every frame and at the end, so its contents must
     * stay unchanged until the fade ends.
     */
    void clearPositions(final int[] positions, int color, float animationScale) {

        myAlphaUpdateListener.initAlphaUpdateListener(positions, color);
        myAlphaAnimatorListener.initAnimatorListener(positions);
        myAlphaAnimator.setDuration((long) (getResources().getInteger(R.integer.animation_duration_minimum) +
                getResources().getInteger(R.integer.animation_duration_preview) *
                        animationScale + 0.5f));
        // The cells' colour filters are emptied right after the fade starts; what stays visible
        // during the fade is drawn through setColor on each frame.
        myAlphaAnimator.start();

        for (int i : positions) {
            setFieldEmpty((MySimpleView) board.getChildAt(i));
        }
    }

    /**
     * data holds one colour index per cell in board order and must have at least columns × rows
     * entries; one layout pass follows all the tinting.
     */
    void restoreBoard(byte[] data) {
        GameController controller = mController.get();
        if (controller != null) {
            for (int i = 0; i < getResources().getInteger(R.integer.number_of_columns) *
                    getResources().getInteger(R.integer.number_of_rows); i++) {

                MySimpleView ivChild = (MySimpleView) board.getChildAt(i);
                ivChild.changeColorFilter(controller.getColorFilterMultiply(data[i]), false);
            }
            board.requestLayout();
        }
    }

    void saveAllData(){
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // apply() writes in the background; onCreateView reads the value back.
        sPrefs.edit().putInt(HIGHLIGHTED_POSITION, mCheckedPosition).apply();
    }

    void setWaitingForUser(boolean waitingForUser) {
        mWaitingForUser = waitingForUser;
    }

    private static void setFieldEmpty(MySimpleView v) {
        // Empty means the transparent multiply filter.
        v.changeColorFilter(ColorCombo.COLOR_FILTER_TRANSPARENT, true);
    }

    /**
     * Selects a ball: the overlay becomes a ring tinted with the ball's SRC_ATOP filter, enlarged
     * by the cell padding and shifted up and left by the same amount; e.g. a 100 px cell with
     * padding 8 gives a 108 px overlay placed 8 px above and left of the cell.
     */
    private void highlightFirstPosition(int position) {
        GameController controller = mController.get();
        if (controller != null) {
            MySimpleView iv = (MySimpleView) board.getChildAt(position);
            ViewGroup.LayoutParams lp = ivOverlay.getLayoutParams();
            int padding = getResources().getInteger(R.integer.cell_padding);
            lp.width = mMeasuredWidth + padding;
            lp.height = mMeasuredHeight + padding;
            ivOverlay.setLayoutParams(lp);
            ivOverlay.clearColorFilter();
            ivOverlay.setColorFilter(controller.getColorFilterAtop(controller.getColorIndex(position)));
            ivOverlay.setBackgroundResource(R.drawable.circle_shadow_background_highlighted);
            iv.getLocationInWindow(mCoordinates);
            ivOverlay.setX(mCoordinates[0] - padding - mXOffset);
            ivOverlay.setY(mCoordinates[1] - padding - mYOffset);
            ivOverlay.setPadding(padding, padding, padding, padding);
            ivOverlay.setVisibility(View.VISIBLE);
            // The selection is recorded only when the controller is still alive, after the overlay
            // is shown.
            mCheckedPosition = position;
        }
    }

    private void setupAnimations() {
        // Animators are built once and reused for every insert, move and clear; each call only
        // re-initialises the listeners and values. Scale start and end values are filled in by the
        // pre-draw pass.
        myScaleAnimator = new ValueAnimator();
        myScaleAnimator.setEvaluator(new IntEvaluator());
        myScaleAnimator.setInterpolator(new LinearInterpolator());
        myScaleAnimatorListener = new MyScaleAnimatorListener();
        myScaleAnimator.addListener(myScaleAnimatorListener);
        myScaleUpdateListener = new MyScaleUpdateListener();
        myScaleAnimator.addUpdateListener(myScaleUpdateListener);

        // Animates 0 to 255; MyAlphaUpdateListener inverts it into a falling alpha.
        myAlphaAnimator = ValueAnimator.ofObject(new IntEvaluator(), 0, 255);
        myAlphaUpdateListener = new MyAlphaUpdateListener();
        myAlphaAnimator.addUpdateListener(myAlphaUpdateListener);
        myAlphaAnimatorListener = new MyAlphaAnimatorListener();
        myAlphaAnimator.addListener(myAlphaAnimatorListener);
        myAlphaAnimator.setInterpolator(new AccelerateInterpolator());

        myTranslateAnimatorSet = new AnimatorSet();
        myTranslateAnimatorListener = new MyTranslateAnimatorListener();
        myTranslateAnimatorSet.addListener(myTranslateAnimatorListener);

        myTranslateAnimatorSet.setInterpolator(accDecInterpolator);
        myTranslateXAnimator = new ObjectAnimator();
        // Targets the overlay, so ivOverlay must already be set.
        myTranslateXAnimator.setTarget(ivOverlay);
        myTranslateXAnimator.setPropertyName("x");
        myTranslateYAnimator = new ObjectAnimator();
        myTranslateYAnimator.setTarget(ivOverlay);
        myTranslateYAnimator.setPropertyName("y");

        // X and Y keyframe animators run together so the overlay follows the path through each
        // cell.
        myTranslateAnimatorSet.play(myTranslateXAnimator).with(myTranslateYAnimator);
    }

    /**
     * Handles the insert animation: tints the overlay when it starts, and at the end hides it,
     * tells the controller, then tints the target cell in the inserted colour.
     */
    private class MyScaleAnimatorListener extends AnimatorListenerAdapter {

        int position;
        int colorIndex;

        void initScaleAnimatorListener(int position, int colorIndex) {
            this.position = position;
            this.colorIndex = colorIndex;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            GameController controller = mController.get();
            if (controller != null) {
                ivOverlay.clearColorFilter();
                ivOverlay.setColorFilter(controller.getColorFilterMultiply(colorIndex));
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            GameController controller = mController.get();
            if (controller != null) {
                ivOverlay.setVisibility(View.INVISIBLE);
                controller.onInsertItemFinished(position);
                ((MySimpleView) (board.getChildAt(position))).changeColorFilter(controller.getColorFilterMultiply(colorIndex), true);
            }
        }
    }

    /**
     * At start empties the origin cell so the ball exists only on the overlay during the move; at
     * end tints the destination with the colour the controller already holds for it, hides the
     * overlay, notifies and clears the selection.
     */
    private class MyTranslateAnimatorListener extends AnimatorListenerAdapter {

        int oldPosition;
        int targetPosition;

        void initTranslateAnimatorListener(int oldPosition, int targetPosition) {
            this.oldPosition = oldPosition;
            this.targetPosition = targetPosition;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            clearPosition(oldPosition);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            GameController controller = mController.get();
            if (controller != null) {
                MySimpleView iv = (MySimpleView) board.getChildAt(targetPosition);
                iv.changeColorFilter(controller.getColorFilterMultiply(controller.getColorIndex(targetPosition)), true);
                ivOverlay.setVisibility(View.INVISIBLE);
                controller.onMoveItemFinished(targetPosition);
                mCheckedPosition = -1;
            }
        }
    }

    /**
     * Grows the overlay square around the cell centre: with a 100 px cell and an animated size of
     * 40, the offset is 30, so a 40 px overlay sits 30 px in from the cell's corner on both axes.
     */
    private class MyScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private ImageView iv;
        private int measuredWidth;
        private float startX;
        private float startY;

        void initAnimation(ImageView iv, int measuredWidth) {
            this.iv = iv;
            this.measuredWidth = measuredWidth;
            startX = iv.getX();
            startY = iv.getY();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int size = (int) animation.getAnimatedValue();
            //Overlay wächst von der Mitte des Feldes aus.
            float offset = (measuredWidth - size) * 0.5f;
            iv.setX(startX + offset);
            iv.setY(startY + offset);
            ViewGroup.LayoutParams lParams = iv.getLayoutParams();
            lParams.width = size;
            lParams.height = size;
            iv.setLayoutParams(lParams);
        }
    }

    /**
     * Turns the animated 0 to 255 into a falling alpha and paints every listed cell with the
     * stored RGB at that alpha; e.g. a value of 64 gives alpha 191.
     */
    private class MyAlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        int[] positions;
        int red;
        int green;
        int blue;

        /**
         * Only the RGB parts of color are kept; its own alpha is replaced on each frame.
         */
        void initAlphaUpdateListener(int[] pos, int color) {
            positions = pos;
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
        }

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {

            int newalpha = 255 - (int) animation.getAnimatedValue();
            int newColor = Color.argb(newalpha, red, green, blue);
            for (int i : positions) {
                MySimpleView v = (MySimpleView) board.getChildAt(i);
                v.setColor(newColor);
            }
        }
    }

    /**
     * Marks the cleared cells as highlighted for the fade, then unmarks and redraws them at the
     * end.
     */
    private class MyAlphaAnimatorListener extends AnimatorListenerAdapter {

        int[] positions;

        void initAnimatorListener(int[] positions) {
            this.positions = positions;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            for (int i : positions) {
                ((MySimpleView) board.getChildAt(i)).setHighlightField(true);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            for (int i : positions) {
                MySimpleView v = (MySimpleView) board.getChildAt(i);
                v.setHighlightField(false);
                v.invalidate();
            }
        }
    }

    /**
     * Implemented by the host activity, which owns the game state, answers position and colour
     * queries and receives the finish callbacks.
     */
    interface GameController {
        void onInsertItemFinished(int position);

        void onNewGameReady();

        boolean isPositionFree(int position);

        void findPath(int start, int end);

        int getColorIndex(int position);

        void onMoveItemFinished(int position);

        PorterDuffColorFilter getColorFilterMultiply(int i);

        PorterDuffColorFilter getColorFilterAtop(int i);
    }
}
