/*
 * Concrete search bar that inflates search_view into itself once, then binds its four child views
 * and wires them up. The clear icon calls delete, the scan icon calls scan, and every change to
 * the input, including changes made by setText, calls afterTextChange. The constructor registers
 * this view with its own notifier, and onFinishInflate inflates the layout and fires that
 * notifier, which runs onViewChanged. The build factories call onFinishInflate directly for views
 * made in code.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MySearchView_ extends MySearchView
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate so that a later call, from the framework after XML
     * inflation, does not add the layout twice.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MySearchView_(Context context) {
        super(context);
        init_();
    }

    public MySearchView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MySearchView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Code-created views never get the framework's onFinishInflate, so the call here is what
     * inflates and binds them.
     */
    public static MySearchView build(Context context) {
        MySearchView_ instance = new MySearchView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.search_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Registers this view on its own notifier by swapping the static current one in and restoring
     * the previous afterwards. It must run before onFinishInflate, or nothing handles the
     * notification and every field stays null.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Unchecked cast: a view of the wrong type fails with ClassCastException at the assignment.
     */
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static MySearchView build(Context context, AttributeSet attrs) {
        MySearchView_ instance = new MySearchView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static MySearchView build(Context context, AttributeSet attrs, int defStyle) {
        MySearchView_ instance = new MySearchView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Each listener is attached only when its view is found, so a layout without one of these ids
     * leaves that action unwired instead of failing here.
     */
    public void onViewChanged(HasViews hasViews) {
        etInput = hasViews.internalFindViewById(R.id.search_et_input);
        ivDelete = hasViews.internalFindViewById(R.id.search_iv_delete);
        ivQRCode = hasViews.internalFindViewById(R.id.search_iv_qrcode);
        mSearchBackImage = hasViews.internalFindViewById(R.id.search_back);
        if (ivDelete!= null) {
            ivDelete.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    delete();
                }

            }
            );
        }
        if (ivQRCode!= null) {
            ivQRCode.setOnClickListener(new OnClickListener() {


                public void onClick(View view) {
                    scan();
                }

            }
            );
        }
        {
            // The input is looked up again as a TextView, since the watcher is attached through
            // the TextView API.
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.search_et_input));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    public void onTextChanged(CharSequence charSequence, int i, int j, int k) {
                    }

                    public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {
                    }

                    // This fires after every edit, including the rewrite that strips quotes, which
                    // is why afterTextChange runs a second time on cleaned text.
                    public void afterTextChanged(Editable editable) {
                        afterTextChange();
                    }

                }
                );
            }
        }
    }

}
