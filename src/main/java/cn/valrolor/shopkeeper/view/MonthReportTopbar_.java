/*
 * Concrete top bar that inflates month_report_topbar into itself, finds the tab layout and back
 * image, and hooks the back tap to onBack. The constructor registers this view with its own
 * notifier, and onFinishInflate inflates the layout and fires that notifier, which runs
 * onViewChanged. The build factories call onFinishInflate directly for views made in code.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.valrolor.shopkeeper.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MonthReportTopbar_ extends MonthReportTopbar
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating twice when onFinishInflate runs both from build and from the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MonthReportTopbar_(Context context) {
        super(context);
        init_();
    }

    public MonthReportTopbar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static MonthReportTopbar build(Context context) {
        MonthReportTopbar_ instance = new MonthReportTopbar_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * For a view declared in XML the framework calls this after its own inflation; the flag keeps
     * the child layout from being added a second time.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.month_report_topbar, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * The static current notifier is swapped in so this view registers on its own notifier, then
     * the previous one is restored so an enclosing view's registration is not disturbed. This must
     * run before onFinishInflate, or notifyViewChanged finds no listener and the fields stay null.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Unchecked cast: a view of the wrong type fails with ClassCastException where the result is
     * assigned.
     */
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static MonthReportTopbar build(Context context, AttributeSet attrs) {
        MonthReportTopbar_ instance = new MonthReportTopbar_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * afterViews runs last so mTabLayout is already assigned when setTabMode is called.
     */
    public void onViewChanged(HasViews hasViews) {
        mTabLayout = hasViews.internalFindViewById(R.id.table_layout);
        mTopbarBack = hasViews.internalFindViewById(R.id.topbar_back);
        if (mTopbarBack!= null) {
            mTopbarBack.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    onBack(view);
                }

            }
            );
        }
        afterViews();
    }

}
