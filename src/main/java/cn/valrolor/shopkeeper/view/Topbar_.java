/*
 * Subclass of Topbar that inflates the topbar layout into itself, assigns the title, search and
 * back views, and hooks the back view to onBack. The constructors register this view with a
 * private OnViewChangedNotifier; onFinishInflate inflates once and fires it, which runs
 * onViewChanged. onViewChanged ends with setupTitle, so the title read in the constructor is
 * applied only after the title view exists. Views created in code should come from build, which
 * calls onFinishInflate.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Topbar_
    extends Topbar
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public Topbar_(Context context) {
        super(context);
        init_();
    }

    public Topbar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static Topbar build(Context context) {
        Topbar_ instance = new Topbar_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates into this view itself, so the layout's children become children of the
            // Topbar.
            inflate(getContext(), R.layout.topbar, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static Topbar build(Context context, AttributeSet attrs) {
        Topbar_ instance = new Topbar_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTitleView = hasViews.internalFindViewById(R.id.topbar_title);
        mSearchImageView = hasViews.internalFindViewById(R.id.ic_search_image);
        mTopbarBack = hasViews.internalFindViewById(R.id.topbar_back);
        // A layout without the back view leaves this null, and then no click handler is attached.
        if (mTopbarBack!= null) {
            mTopbarBack.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    Topbar_.this.onBack(view);
                }

            }
            );
        }
        // Runs last because it writes to mTitleView, which is only assigned by the lookup above.
        setupTitle();
    }

}
