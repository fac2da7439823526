/*
 * Title bar with a back button, an optional search icon and a title. The title comes from the
 * first attribute of the Topbar styleable or, failing that, the view's tag, and setupTitle shows
 * it or the app name once the child views exist. A back click goes to a registered
 * OnBackClickListener if set, otherwise to the hosting Activity's onBackPressed. The view fields
 * are filled by the subclass after inflation.
 */
package cn.valrolor.shopkeeper.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.valrolor.shopkeeper.R;

public class Topbar
        extends RelativeLayout {

    private String mTitle;
    TextView mTitleView;
    ImageView mSearchImageView;
    ImageView mTopbarBack;

    public ImageView getTopbarBack() {
        return mTopbarBack;
    }

    /**
     * Clearing the listener as well as hiding the icon keeps a stale callback from firing if the
     * icon is shown again.
     */
    public void disableSearch() {
        mSearchImageView.setVisibility(View.GONE);
        mSearchImageView.setOnClickListener(null);
    }

    public void enableSearch(OnClickListener listener) {
        mSearchImageView.setVisibility(View.VISIBLE);
        mSearchImageView.setOnClickListener(listener);
    }

    public Topbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 is the first attribute in the Topbar styleable; the array is recycled right
        // after the read, as TypedArray requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Topbar);
        mTitle = a.getString(0);
        a.recycle();
        if (TextUtils.isEmpty(mTitle)) {
            // Fallback to a tag set in XML; the cast assumes that tag is a String.
            if (getTag() != null) {
                mTitle = (String) getTag();
            }
        }
    }

    public Topbar(Context context) {
        super(context);
    }

    protected void setupTitle() {
        if (TextUtils.isEmpty(mTitle)) {
            mTitleView.setText(R.string.app_name);
        } else {
            mTitleView.setText(mTitle);
        }

    }

    /**
     * Any failure, such as an unknown resource id or a title view not yet bound, is swallowed and
     * the shown title stays as it was.
     */
    public void setTitle(int resId) {
        try {
            mTitleView.setText(getContext().getString(resId));
        } catch (Exception e) {
        }
    }

    /**
     * A null or empty title is ignored, so the previous text stays.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            mTitleView.setText(title);
        }
    }

    /**
     * A registered listener replaces the default back handling entirely. Without one, a context
     * that is not an Activity, such as a wrapped context, makes the click do nothing.
     */
    protected void onBack(View v) {
        if (mOnBackClickListener != null) {
            mOnBackClickListener.onBackClick(v);
        } else if (getContext() instanceof Activity) {
            ((Activity) getContext()).onBackPressed();
        } else if (getContext() instanceof FragmentActivity) {
            ((FragmentActivity) getContext()).onBackPressed();
        }
    }

    private OnBackClickListener mOnBackClickListener = null;

    public void setOnBackClick(OnBackClickListener listener) {
        mOnBackClickListener = listener;
    }

    /**
     * Clicks the back view so the same routing as a user tap runs; a missing view or other failure
     * is swallowed.
     */
    public void performBackClick() {
        try {
            findViewById(R.id.topbar_back).performClick();
        } catch (Exception e) {
        }
    }

    public interface OnBackClickListener {
        public void onBackClick(View v);
    }

}
