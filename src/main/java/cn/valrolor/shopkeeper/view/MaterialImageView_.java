/*
 * Concrete form of MaterialImageView. Each constructor registers the instance with its own
 * OnViewChangedNotifier and sets mApp from MainApplication_.getInstance(). The first
 * onFinishInflate, reached from build() or from the framework after XML inflation, inflates
 * R.layout.material_image into this view and then triggers onViewChanged. onViewChanged assigns
 * mImageView, which bind() and destroy() both need.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MaterialImageView_ extends MaterialImageView implements HasViews, OnViewChangedListener {


    /**
     * Guard so the layout is inflated only once, even if onFinishInflate is called again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MaterialImageView_(Context context) {
        super(context);
        init_();
    }

    public MaterialImageView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MaterialImageView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Each build variant calls onFinishInflate itself, so the image view exists before bind() is
     * called.
     */
    public static MaterialImageView build(Context context) {
        MaterialImageView_ instance = new MaterialImageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.material_image, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * The static notifier is replaced only while this view registers, then restored, so the
     * registration goes to this instance's notifier.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static MaterialImageView build(Context context, AttributeSet attrs) {
        MaterialImageView_ instance = new MaterialImageView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static MaterialImageView build(Context context, AttributeSet attrs, int defStyle) {
        MaterialImageView_ instance = new MaterialImageView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Looks up the single image view by id in the inflated layout.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        mImageView = ((ImageView) hasViews.internalFindViewById(R.id.imageview));
    }
}
