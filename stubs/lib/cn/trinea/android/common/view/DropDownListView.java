// Stand-in for trinea android-common's DropDownListView: a small replacement written from this
// app's callers; not the original library.
package cn.trinea.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull-down refresh and a "more" button at the bottom.
 * <p>
 * It always has exactly one header row (list position 0), so the adapter's item i is at list
 * position i + 1. The header is collapsed at rest; when the drop-down style is on and the list is
 * at its top, dragging down opens it, and releasing it pulled far enough calls
 * {@link OnDropDownListener#onDropDown()}. {@link #onDropDownComplete(CharSequence)} closes it
 * again and shows the given text (e.g. the update time) under the status the next time.
 * <p>
 * The footer holds the "更多" button, shown while the bottom style is on. Clicking it shows
 * "加载中…" and calls the bottom listener; {@link #onBottomComplete()} restores it.
 */
public class DropDownListView extends ListView {

    public interface OnDropDownListener {
        void onDropDown();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    /** The header moves by half of the finger's way. */
    private static final float PULL_RATIO = 0.5f;
    private static final int MIN_RELEASE_DP = 50;

    private final LinearLayout headerLayout;
    private final LinearLayout headerContent;
    private final TextView headerStatusView;
    private final TextView headerTimeView;
    private final LinearLayout footerLayout;
    private final Button footerButton;
    private final int touchSlop;
    private final int minReleaseDistance;

    private boolean dropDownStyle;
    private boolean bottomStyle;
    private boolean bottomLoading;
    private OnDropDownListener onDropDownListener;
    private View.OnClickListener onBottomListener;

    private int state = STATE_IDLE;
    private boolean tracking;
    private float downY;

    public DropDownListView(Context context) {
        this(context, null);
    }

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minReleaseDistance = dp(MIN_RELEASE_DP);

        // Header: an outer row that wraps to nothing while its content is gone.
        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.VERTICAL);
        headerContent.setGravity(Gravity.CENTER);
        headerContent.setMinimumHeight(dp(MIN_RELEASE_DP));
        headerContent.setPadding(0, dp(8), 0, dp(8));
        headerStatusView = new TextView(context);
        headerStatusView.setGravity(Gravity.CENTER);
        headerTimeView = new TextView(context);
        headerTimeView.setGravity(Gravity.CENTER);
        headerTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerTimeView.setVisibility(View.GONE);
        headerContent.addView(headerStatusView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerContent.addView(headerTimeView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerContent.setVisibility(View.GONE);
        headerLayout.addView(headerContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerLayout.setLayoutParams(new ListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not selectable, so item clicks never report the header.
        addHeaderView(headerLayout, null, false);

        // Footer: the same wrapping, holding the "more" button.
        footerLayout = new LinearLayout(context);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        footerButton = new Button(context);
        footerButton.setText("更多");
        footerButton.setVisibility(View.GONE);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomClicked(v);
            }
        });
        footerLayout.addView(footerButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerLayout.setLayoutParams(new ListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(footerLayout, null, false);
    }

    /**
     * Turns pull-down refresh on or off; off also closes an open header.
     */
    public void setDropDownStyle(boolean dropDownStyle) {
        this.dropDownStyle = dropDownStyle;
        if (!dropDownStyle) {
            tracking = false;
            setState(STATE_IDLE);
        }
    }

    public boolean isDropDownStyle() {
        return dropDownStyle;
    }

    public void setOnDropDownListener(OnDropDownListener onDropDownListener) {
        this.onDropDownListener = onDropDownListener;
    }

    /**
     * Ends a refresh: the header closes, and the text (e.g. the update time) is shown under the
     * status when it is pulled again. Safe to call when no refresh is running.
     */
    public void onDropDownComplete(CharSequence secondText) {
        headerTimeView.setText(secondText);
        headerTimeView.setVisibility(secondText == null || secondText.length() == 0
                ? View.GONE : View.VISIBLE);
        tracking = false;
        setState(STATE_IDLE);
    }

    /**
     * Shows (true) or hides (false) the "more" button at the bottom.
     */
    public void setOnBottomStyle(boolean bottomStyle) {
        this.bottomStyle = bottomStyle;
        footerButton.setVisibility(bottomStyle ? View.VISIBLE : View.GONE);
        if (!bottomStyle) {
            onBottomComplete();
        }
    }

    public boolean isOnBottomStyle() {
        return bottomStyle;
    }

    public void setOnBottomListener(View.OnClickListener onBottomListener) {
        this.onBottomListener = onBottomListener;
    }

    /**
     * Ends loading more: the button shows "更多" and can be clicked again.
     */
    public void onBottomComplete() {
        bottomLoading = false;
        footerButton.setText("更多");
        footerButton.setEnabled(true);
    }

    private void onBottomClicked(View v) {
        if (!bottomStyle || bottomLoading) {
            return;
        }
        bottomLoading = true;
        footerButton.setText("加载中…");
        footerButton.setEnabled(false);
        if (onBottomListener != null) {
            onBottomListener.onClick(v);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!dropDownStyle || state == STATE_REFRESHING) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                tracking = isAtTop();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    break;
                }
                float distance = ev.getY() - downY;
                if (state == STATE_IDLE) {
                    if (distance <= touchSlop) {
                        if (!isAtTop()) {
                            tracking = false;
                        }
                        break;
                    }
                    if (!isAtTop()) {
                        tracking = false;
                        break;
                    }
                    // The pull starts: the list and its rows stop handling this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    downY += touchSlop;
                    distance -= touchSlop;
                }
                pull(distance);
                return true;
            case MotionEvent.ACTION_UP:
                tracking = false;
                if (state == STATE_RELEASE) {
                    startRefresh();
                    return true;
                } else if (state == STATE_PULL) {
                    setState(STATE_IDLE);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (state == STATE_PULL || state == STATE_RELEASE) {
                    setState(STATE_IDLE);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** True when the first row (the header) is at the top of the list. */
    private boolean isAtTop() {
        if (getFirstVisiblePosition() > 0) {
            return false;
        }
        return getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop();
    }

    /** Opens the header by the pulled distance, minus its own height while it is hidden. */
    private void pull(float distance) {
        int shown = Math.max(0, (int) (distance * PULL_RATIO));
        int releaseDistance = Math.max(minReleaseDistance, contentHeight());
        setState(shown >= releaseDistance ? STATE_RELEASE : STATE_PULL);
        // A negative top padding hides the part of the header not pulled into view yet.
        headerLayout.setPadding(0, shown - contentHeight(), 0, 0);
    }

    private void startRefresh() {
        setState(STATE_REFRESHING);
        if (onDropDownListener != null) {
            onDropDownListener.onDropDown();
        }
    }

    private int contentHeight() {
        int height = headerContent.getMeasuredHeight();
        if (height <= 0) {
            int width = getWidth() > 0 ? getWidth() : 0;
            headerContent.measure(
                    width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = headerContent.getMeasuredHeight();
        }
        return height;
    }

    private void setState(int newState) {
        state = newState;
        switch (newState) {
            case STATE_PULL:
                headerStatusView.setText("下拉刷新");
                headerContent.setVisibility(View.VISIBLE);
                break;
            case STATE_RELEASE:
                headerStatusView.setText("松开刷新");
                headerContent.setVisibility(View.VISIBLE);
                break;
            case STATE_REFRESHING:
                headerStatusView.setText("正在刷新…");
                headerContent.setVisibility(View.VISIBLE);
                headerLayout.setPadding(0, 0, 0, 0);
                setSelection(0);
                break;
            default:
                headerContent.setVisibility(View.GONE);
                headerLayout.setPadding(0, 0, 0, 0);
                break;
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
