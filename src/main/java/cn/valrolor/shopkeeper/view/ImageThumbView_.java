/*
 * Concrete form of ImageThumbView. Each constructor registers the instance with its own
 * OnViewChangedNotifier and sets mApp from MainApplication_.getInstance(). The first
 * onFinishInflate, reached from build() or from the framework after XML inflation, inflates
 * R.layout.web_image_thumb into this view and notifies onViewChanged. onViewChanged then assigns
 * mImageView and removeImage. bind and bindRemote use both views, so they must run only after
 * that.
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

public final class ImageThumbView_ extends ImageThumbView implements HasViews, OnViewChangedListener {


    /**
     * Guard so the layout is inflated only once, even if onFinishInflate is called again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ImageThumbView_(Context context) {
        super(context);
        init_();
    }

    public ImageThumbView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ImageThumbView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Each build variant calls onFinishInflate itself, because views created in code don't get
     * that call from the framework.
     */
    public static ImageThumbView build(Context context) {
        ImageThumbView_ instance = new ImageThumbView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.web_image_thumb, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * The previous static notifier is restored after registration, so this view's listener is not
     * registered with any other view's notifier.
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

    public static ImageThumbView build(Context context, AttributeSet attrs) {
        ImageThumbView_ instance = new ImageThumbView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ImageThumbView build(Context context, AttributeSet attrs, int defStyle) {
        ImageThumbView_ instance = new ImageThumbView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Looks up the two image views by id in the freshly inflated layout.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        mImageView = ((ImageView) hasViews.internalFindViewById(R.id.imageview));
        removeImage = ((ImageView) hasViews.internalFindViewById(R.id.remove_image));
    }
}
