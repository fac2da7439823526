/*
 * Subclass of SplitNumDialogView that inflates the dialog_spilit_num layout into itself, binds the
 * text, error and list child views into the parent's fields, and creates the two preference
 * objects. Construction runs init_, which registers this view with its own OnViewChangedNotifier;
 * onFinishInflate then inflates the layout once and fires that notifier, so onViewChanged fills
 * the view fields. The static build methods call onFinishInflate themselves, because a view
 * created in code is not inflated from XML, so callers creating it in code should use them. bind
 * is reposted to the UI thread before reaching the parent's logic.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;

import com.pridevel.view.FullHeightListView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SplitNumDialogView_
    extends SplitNumDialogView
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice when onFinishInflate is reached both from build
     * and from the framework.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SplitNumDialogView_(Context context) {
        super(context);
        init_();
    }

    public SplitNumDialogView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static SplitNumDialogView build(Context context) {
        SplitNumDialogView_ instance = new SplitNumDialogView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.dialog_spilit_num, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is swapped in only long enough for registerOnViewChangedListener to attach
        // this view to it; the previous one is restored so any enclosing component still being set
        // up keeps its own registrations.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        mAppPref = new AppPref_(getContext());
        mInterfacePref = new InterfacePref_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Unchecked cast: the caller's target type decides T, so pairing an id with the wrong field
     * type fails with ClassCastException at the assignment.
     */
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static SplitNumDialogView build(Context context, AttributeSet attrs) {
        SplitNumDialogView_ instance = new SplitNumDialogView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTextView = hasViews.internalFindViewById(R.id.text);
        mErrorView = hasViews.internalFindViewById(R.id.error);
        mListView = hasViews.internalFindViewById(R.id.listview);
    }

    @Override
    public void bind(final DailyOrderDetailInfo detail, final MaterialInfo material) {
        // Wraps the parent's bind in a Runnable handed to UiThreadExecutor with zero delay, so
        // callers on any thread can bind and the view changes happen on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SplitNumDialogView_.super.bind(detail, material);
            }

        }
        , 0);
    }

}
