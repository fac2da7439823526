package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling picker that shows offset rows above and below the selected row. After a drag or a
 * fling it snaps to the nearest row and reports the 0-based index of that row in the items.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private static final int SELECTED_COLOR = 0xFF333333;
    private static final int NORMAL_COLOR = 0xFFBBBBBB;
    private static final int LINE_COLOR = 0xFFCCCCCC;
    /** Interval between the checks that the scroll has stopped. */
    private static final int CHECK_DELAY = 50;

    private LinearLayout mItemsLayout;
    private final List<String> mItems = new ArrayList<String>();
    /** Blank rows above the first item and below the last one, so every item can reach the middle. */
    private int mOffset = 1;
    private int mItemHeight = 0;
    private int mSelectedIndex = 0;
    private int mLastScrollY;
    private boolean mSnapped;
    private OnWheelViewListener mListener;
    private final Paint mLinePaint = new Paint();

    private final Runnable mScrollCheck = new Runnable() {
        @Override
        public void run() {
            int scrollY = getScrollY();
            if (scrollY != mLastScrollY) {
                // Still moving
                mLastScrollY = scrollY;
                postDelayed(this, CHECK_DELAY);
                return;
            }
            if (mItemHeight == 0) {
                return;
            }
            int index = scrollY / mItemHeight;
            int remainder = scrollY % mItemHeight;
            if (remainder * 2 >= mItemHeight) {
                index++;
            }
            // A row that cannot be scrolled to exactly is taken as it stands after one snap
            if (remainder == 0 || mSnapped) {
                mSnapped = false;
                select(index);
                return;
            }
            // Snap to the nearer row, then check again
            mSnapped = true;
            smoothScrollTo(0, index * mItemHeight);
            mLastScrollY = scrollY;
            postDelayed(this, CHECK_DELAY);
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mItemsLayout);
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Rows shown above and below the selected row. Call it before setItems.
     */
    public void setOffset(int offset) {
        mOffset = Math.max(offset, 0);
    }

    public void setItems(List<String> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        mItemsLayout.removeAllViews();
        for (int i = 0; i < mOffset; i++) {
            mItemsLayout.addView(createItemView(""));
        }
        for (String item : mItems) {
            mItemsLayout.addView(createItemView(item));
        }
        for (int i = 0; i < mOffset; i++) {
            mItemsLayout.addView(createItemView(""));
        }
        if (mItemsLayout.getChildCount() > 0) {
            View first = mItemsLayout.getChildAt(0);
            first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mItemHeight = first.getMeasuredHeight();
        }
        mSelectedIndex = Math.min(mSelectedIndex, Math.max(mItems.size() - 1, 0));
        refreshItemColors(mSelectedIndex);
        requestLayout();
    }

    /**
     * Selects the row at this 0-based index without notifying the listener. The name's spelling
     * is the one callers use.
     */
    public void setSeletion(int position) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        mSelectedIndex = position;
        refreshItemColors(position);
        // Scrolling needs the rows laid out first
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, mSelectedIndex * mItemHeight);
                mLastScrollY = getScrollY();
            }
        });
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    private TextView createItemView(String text) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextColor(NORMAL_COLOR);
        return tv;
    }

    private void select(int index) {
        if (mItems.isEmpty()) {
            return;
        }
        index = Math.max(0, Math.min(index, mItems.size() - 1));
        mSelectedIndex = index;
        refreshItemColors(index);
        if (mListener != null) {
            mListener.onSelected(index, mItems.get(index));
        }
    }

    /**
     * Child i + offset shows item i.
     */
    private void refreshItemColors(int index) {
        for (int i = 0; i < mItemsLayout.getChildCount(); i++) {
            View child = mItemsLayout.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == index + mOffset ? SELECTED_COLOR : NORMAL_COLOR);
            }
        }
    }

    /**
     * The height is exactly offset * 2 + 1 rows once the row height is known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mItemHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight * (mOffset * 2 + 1), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mItemHeight > 0) {
            // Highlight the row nearest the middle while scrolling
            refreshItemColors((t + mItemHeight / 2) / mItemHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mLastScrollY = getScrollY();
            mSnapped = false;
            removeCallbacks(mScrollCheck);
            postDelayed(mScrollCheck, CHECK_DELAY);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Draws the two lines that frame the middle row. The canvas is scrolled with the content, so
     * scrollY keeps the lines in place.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mItemHeight > 0) {
            int top = getScrollY() + mItemHeight * mOffset;
            int bottom = top + mItemHeight;
            canvas.drawLine(0, top, getWidth(), top, mLinePaint);
            canvas.drawLine(0, bottom, getWidth(), bottom, mLinePaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScrollCheck);
        super.onDetachedFromWindow();
    }

}
