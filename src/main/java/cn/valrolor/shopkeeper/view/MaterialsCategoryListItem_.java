/*
 * Concrete form of MaterialsCategoryListItem. Each constructor registers the instance with its own
 * OnViewChangedNotifier. The first onFinishInflate, reached from build() or after XML inflation,
 * inflates R.layout.list_item_materials_category into this view. That triggers onViewChanged,
 * which fills the name, count and indicator fields. Rows made in code should come from build(), so
 * those fields are set before bind().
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

public final class MaterialsCategoryListItem_ extends MaterialsCategoryListItem implements HasViews, OnViewChangedListener {


    /**
     * Guard so the layout is inflated only once, even if onFinishInflate runs again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MaterialsCategoryListItem_(Context context) {
        super(context);
        init_();
    }

    public MaterialsCategoryListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Calls onFinishInflate directly, because a view built with new never gets it from the
     * framework.
     */
    public static MaterialsCategoryListItem build(Context context) {
        MaterialsCategoryListItem_ instance = new MaterialsCategoryListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_materials_category, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Registers this view's listener with its own notifier, then puts back whichever notifier was
     * current before.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static MaterialsCategoryListItem build(Context context, AttributeSet attrs) {
        MaterialsCategoryListItem_ instance = new MaterialsCategoryListItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Assigns the three fields by id from the inflated layout.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        mCategoryName = ((TextView) hasViews.internalFindViewById(R.id.category_name));
        mCategoryNum = ((TextView) hasViews.internalFindViewById(R.id.category_num));
        mIntentView = hasViews.internalFindViewById(R.id.intent_view);
    }
}
