/*
 * Inflates the list item layout and fills in mMonthView, in a fixed order. Each constructor calls
 * init_, which registers this view as a listener on its own notifier. onFinishInflate then
 * inflates the layout once and notifies that notifier, which runs onViewChanged to look up the
 * month view. The build factories run that whole sequence, so the returned item can be bound at
 * once.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates R.layout.list_item_report_month and finds its month view. It has no
 * beans to inject.
 */
public final class ReportMonthListItem_ extends ReportMonthListItem implements HasViews, OnViewChangedListener {


    /**
     * onFinishInflate can run twice: once from build, and again from the framework when this view
     * comes from XML. The flag stops the layout from being added twice.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ReportMonthListItem_(Context context) {
        super(context);
        init_();
    }

    public ReportMonthListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static ReportMonthListItem build(Context context) {
        ReportMonthListItem_ instance = new ReportMonthListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_report_month, this);
            // Notifying only after inflate means the month view exists when onViewChanged looks it
            // up.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static current notifier is swapped so that registration goes to this instance's
        // notifier. The previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static ReportMonthListItem build(Context context, AttributeSet attrs) {
        ReportMonthListItem_ instance = new ReportMonthListItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // mMonthView stays null until this runs.
        mMonthView = ((TextView) hasViews.internalFindViewById(R.id.report_month));
    }
}
