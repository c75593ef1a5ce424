package de.valrilor.gofor5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extension of View. Draws a highlighted ellipse on the Canvas of the view according to mHighlightField.
 */
public class MySimpleView extends View {
    private static final String TAG = "Go for 5 SimpleView";

    /**
     * Shared by every cell because all cells have the same size; it has to be cleared with
     * resetStaticValues after a size change.
     */
    private static RectF mRectForDrawing;       // need to be static - invalidate!
    private static Paint mPaintHighlight;       // highlight paint, shared by all cells
    /**
     * Shared padding for all cells, subtracted on both sides when measuring.
     */
    private static int mCellPadding;

    private Paint mPaint;                       // main colour scheme (can be filled like a tile)
    private boolean mHighlightField = false;    // toggle whether to highlight the field


    public MySimpleView(Context context) {
        super(context);
        init();
    }

    public MySimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MySimpleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * used in MyGridLayout e.g. to set the cell padding
     * (as grid is created programmatically)
     */
    static void setCellPadding(int newPadding) {
        mCellPadding = newPadding;
    }

    /**
     * set the rect to null for a new size
     */
    static void resetStaticValues() {
        mRectForDrawing = null;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width is used, so the cell is always square; e.g. 111 with padding 4 gives 103.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - 2 * mCellPadding; // square cell
        // Measure must be called or a runtime exception will occur during the layout pass.
        setMeasuredDimension(desiredWidth, desiredWidth);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // the drawing rect is created lazily on the first draw
        if (mRectForDrawing == null) {
            // The oval goes from padding to measured width plus padding, e.g. 4 to 107 for width
            // 103.
            int kantenlänge = getMeasuredWidth() + mCellPadding;
            mRectForDrawing = new RectF(mCellPadding, mCellPadding, kantenlänge, kantenlänge);
        }

        if (mHighlightField) {
            // The highlight is drawn first, so the main paint draws over it in the same oval.
            canvas.drawOval(mRectForDrawing, mPaintHighlight);
        }
        // draw
        canvas.drawOval(mRectForDrawing, mPaint);
    }


    // separate init of the fields
    private void init() {
        // always set the background to be able to make it invisible
        setBackgroundResource(R.drawable.tile_background);

        // must be set
        if (mCellPadding < 0) {
            mCellPadding = getResources().getInteger(R.integer.cell_padding);
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // default colors
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(getContext() ,R.color.base_color));
        mPaint.setColorFilter(ColorCombo.COLOR_FILTER_TRANSPARENT);

        // Created by the first cell and then shared; its colour comes from the first cell's
        // context.
        if (mPaintHighlight == null) {
            // highlight just an indication for something that can be played
            mPaintHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintHighlight.setStyle(Paint.Style.FILL);
            mPaintHighlight.setColor(ContextCompat.getColor(getContext(), R.color.nice_background));
        }
    }


    /**
     * Set whether to highlight the field
     */
    void setHighlightField(boolean highlightRow) {
        mHighlightField = highlightRow;

        if (highlightRow) {
            // Removing the filter makes the main paint visible so the highlight can be seen.
            mPaint.setColorFilter(null);
        } else {
            // The colour is reset as well, so a colour set with setColor is lost when the
            // highlight is turned off.
            mPaint.setColor(ContextCompat.getColor(getContext() ,R.color.base_color));
            // this will make the tile invisible (alpha 0)
            mPaint.setColorFilter(ColorCombo.COLOR_FILTER_TRANSPARENT);
        }
    }


    /**
     * Change the color filter in order to change the to-or-be-filled percentage. Makes only sense
     * after changing the fill percentage of certain tiles.
     */
    void changeColorFilter(PorterDuffColorFilter colorFilter, boolean needsInvalidate) {
        // Only invalidates on request, so callers can update several cells and redraw later.
        mPaint.setColorFilter(colorFilter);
        if (needsInvalidate) {
            invalidate();
        }
    }


    /**
     * Sets the colour of the main paint.
     */
    void setColor(int color) {
        mPaint.setColor(color);
    }
}
