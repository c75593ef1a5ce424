package de.valrilor.gofor5;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Fixed 9x9 grid of MySimpleView cells whose clicks are forwarded to a single registered listener.
 */
public class MyGridLayout extends GridLayout implements View.OnClickListener {

    static final String TAG = "Go for 5 GridLayout";
    static final int NUMBER_OF_COLUMNS = 9;
    static final int NUMBER_OF_ROWS = 9;

    // listener to get the on click events
    private WeakReference<OnClickListener> onClickListener;


    public MyGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MyGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyGridLayout(Context context) {
        super(context);
        init();
    }


    @Override
    protected void onDetachedFromWindow() {
        // The cells share one static drawing rect, so it is cleared here and rebuilt at the next
        // size on the next draw.
        super.onDetachedFromWindow();
        // free up static rect in SimpleView
        MySimpleView.resetStaticValues();
    }


    @Override
    public void onClick(View v) {
        // pass the click event through to the parent
        OnClickListener listener = onClickListener.get();
        if (listener != null) {
            listener.onClick(v);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // make a good square layout
        int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int kantenlänge = Math.min(desiredWidth, desiredHeight);

        // make the edge length divisible by the configured number of columns
        kantenlänge -= kantenlänge % getResources().getInteger(R.integer.number_of_columns);

        Log.v(TAG, "onMeasure kantenlänge " + kantenlänge);
        // setMeasuredDimension has to be called in every onMeasure, or the layout pass throws.
        this.setMeasuredDimension(kantenlänge, kantenlänge);   // aufpassen! Immer aufrufen
        // Each cell is measured as exactly one ninth of the edge, e.g. 999 gives 111; this divisor
        // is the class constant, not read from the resource.
        int widthChildSpec = View.MeasureSpec.makeMeasureSpec(kantenlänge / NUMBER_OF_COLUMNS, View.MeasureSpec.EXACTLY);

        for (int i = 0; i < getChildCount(); i++) {
            View iv = getChildAt(i);
            iv.measure(widthChildSpec, widthChildSpec);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.v(TAG, "onLayout ");
    }


    // special layout
    private void init() {
        Log.d(TAG, "init ");
        // modified configuration, note, however, that the requested number of rows and columns has to match the
        // specified number in the maximum of the grid layout
        setRowCount(NUMBER_OF_ROWS); // to be configured!!!!!
        setColumnCount(NUMBER_OF_COLUMNS); // to be configured!!!!!
        setUseDefaultMargins(false);    // No additional margins
        setWillNotDraw(true);
        // read out the padding of the cells
        MySimpleView.setCellPadding(this.getResources().getInteger(R.integer.cell_padding));

        for (int row = 0; row < NUMBER_OF_ROWS; row++) {
            // Weight 1 with FILL shares the grid space equally among all rows, and likewise among
            // columns below.
            Spec rowSpec = spec(row, 1, FILL, 1f);

            for (int col = 0; col < NUMBER_OF_COLUMNS; col++) {
                Spec columnSpec = spec(col, 1, FILL, 1f);
                MySimpleView ivChild = new MySimpleView(this.getContext());
                ivChild.setOnClickListener(this);

                LayoutParams myGLP = new LayoutParams();
                myGLP.rowSpec = rowSpec;
                myGLP.columnSpec = columnSpec;
                // One-pixel margins on all sides leave a two-pixel gap between neighbouring cells.
                myGLP.bottomMargin = 1;
                myGLP.topMargin = 1;
                myGLP.leftMargin = 1;
                myGLP.rightMargin = 1;
                addView(ivChild, myGLP);
            }
        }
    }


    /**
     * register on click listener for the entire grid
     *
     * @param onClickListener listener that receives the clicks on the cells
     */
    void registerOnClickListener(@NonNull OnClickListener onClickListener) {
        this.onClickListener = new WeakReference<OnClickListener>(onClickListener);
    }
}
