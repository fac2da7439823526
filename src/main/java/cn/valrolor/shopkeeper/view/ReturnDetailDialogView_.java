/*
 * Wires ReturnDetailDialogView to its layout and dependencies through the AndroidAnnotations
 * runtime. The constructors call init_, which injects preferences, the application, the web helper
 * and the images adapter. onFinishInflate, reached through build or XML inflation, inflates the
 * layout once and fires the view-changed notifier. The notifier calls onViewChanged, which looks
 * up every child view, attaches the grid listeners and finally calls afterViews. The three
 * @UiThread methods are overridden to post their work to the main thread.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.adapter.ImagesAdapter_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

import com.android.view.EnhencedEditText;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ReturnDetailDialogView_ extends ReturnDetailDialogView implements HasViews, OnViewChangedListener {
    /**
     * Guards against inflating twice: build calls onFinishInflate itself, and XML inflation calls
     * it as well.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ReturnDetailDialogView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ReturnDetailDialogView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Creating the view in code skips XML inflation, so build calls onFinishInflate directly. An
     * instance made with only the constructor has no child views or field bindings.
     */
    public static ReturnDetailDialogView build(Context context, AttributeSet attrs) {
        ReturnDetailDialogView_ instance = new ReturnDetailDialogView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ReturnDetailDialogView build(Context context) {
        ReturnDetailDialogView_ instance = new ReturnDetailDialogView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.return_detail_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this view's notifier while fields are injected, so the registration below
        // attaches to it. It then restores the previous notifier so outer views keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        mAppPref = new AppPref_(getContext());
        mInterfacePref = new InterfacePref_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(getContext());
        // The images adapter is obtained with null as its second argument.
        mImagesAdapter = ImagesAdapter_.getInstance_(getContext(), null);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Views are bound by id first, because afterViews uses the spinner, memo and grid, and so it
     * runs last. The click listeners are attached only when the grid exists in the layout.
     */
    public void onViewChanged(HasViews hasViews) {
        mTitleView = (TextView) hasViews.internalFindViewById(R.id.title);
        mOutNumView = (TextView) hasViews.internalFindViewById(R.id.tv_out_num);
        mOutPriceView = (TextView) hasViews.internalFindViewById(R.id.tv_out_price);
        tv_refund_num_text = hasViews.internalFindViewById(R.id.tv_refund_num_text);
        mRefundableNumView = (TextView) hasViews.internalFindViewById(R.id.tv_refundable_num);
        mRefundNumView = (EditText) hasViews.internalFindViewById(R.id.tv_refund_num);
        spinner_refund_reason_text = hasViews.internalFindViewById(R.id.spinner_refund_reason_text);
        spinner_refund_reason_layout = hasViews.internalFindViewById(R.id.spinner_refund_reason_layout);
        mRefundReasonSpinner = (Spinner) hasViews.internalFindViewById(R.id.spinner_refund_reason);
        mMemoTextView = (EnhencedEditText) hasViews.internalFindViewById(R.id.edittext_memo_text);
        mMemoCountTextView = (TextView) hasViews.internalFindViewById(R.id.textview_memo_text_count);
        mImagesGridView = (GridView) hasViews.internalFindViewById(R.id.gridview_images);
        mImageCount = (TextView) hasViews.internalFindViewById(R.id.textview_image_count);
        if (mImagesGridView != null) {
            mImagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ReturnDetailDialogView_.this.onImageItemClicked(position);
                }
            });
            mImagesGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ReturnDetailDialogView_.this.onImageItemLongClicked(position);
                    // Returning true consumes the long press so a normal click does not also fire.
                    return true;
                }
            });
        }
        afterViews();
    }

    /**
     * Posts the work to the main thread with no delay and returns before it runs. Calls posted in
     * order run in order, so setReasons posted before bind is applied first.
     */
    public void setReasons(final JSONArray reasons) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ReturnDetailDialogView_.super.setReasons(reasons);
            }
        }, 0L);
    }

    /**
     * Like setReasons, this returns before the form is filled; a checkReturnDetail call made right
     * after may still see the old state.
     */
    public void bind(final JSONObject bill, final JSONObject returnDetail) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ReturnDetailDialogView_.super.bind(bill, returnDetail);
            }
        }, 0L);
    }

    public void bind(final JSONObject details, final JSONObject bill, final String apply_num) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ReturnDetailDialogView_.super.bind(details, bill, apply_num);
            }
        }, 0L);
    }
}
