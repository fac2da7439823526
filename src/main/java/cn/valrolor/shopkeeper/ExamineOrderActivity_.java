/*
 * Connects ExamineOrderActivity to its layout, its helper services and its launch extras, and
 * offers a builder for starting it. onCreate first makes this instance's notifier the current one.
 * It then runs init_, which fills the helper fields, registers this activity as a view-change
 * listener and reads the extras, and then calls the parent onCreate. After restoring the earlier
 * notifier it sets the layout. Setting the layout fires onViewChanged, which looks up the views,
 * attaches the click handlers and then calls afterViews. submit is moved off the calling thread
 * onto a background task.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.PinnedHeaderListView;
import cn.valrolor.shopkeeper.view.SoftKeyboard;
import cn.valrolor.shopkeeper.view.Topbar;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ExamineOrderActivity_
    extends ExamineOrderActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Both keys are written by IntentBuilder_ and read back by injectExtras_, so the sender and
     * the receiver must use the same strings.
     */
    public final static String EXTRA_ORDER_CODE_EXTRA = "extraOrderCode";
    public final static String EXTRA_MODE_EXTRA = "extraMode";
    /**
     * This activity owns the notifier, and each setContentView overload fires it, so onViewChanged
     * runs again after any content change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backing store for BeanHolder; getBean returns null for a class that was never put.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this notifier the static current one, so the
        // registerOnViewChangedListener call inside init_ attaches this activity to it. The
        // earlier notifier is put back once super.onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the notifier is restored, but setContentView fires the instance field
        // directly, so onViewChanged still reaches this activity.
        setContentView(R.layout.activity_examine_order);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // onViewChanged looks up views through this method; an id that is not in the current
        // layout gives null.
        return findViewById(id);
    }

    /**
     * Runs before super.onCreate, so the parent's onCreate can already use the preferences, the
     * application, the database and web helpers and the injected extras.
     */
    private void init_(Bundle savedInstanceState) {
        mAppPref = new AppPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Creates a builder bound to a plain Context; startForResult later decides how to launch based
     * on which constructor was used.
     */
    public static ExamineOrderActivity_.IntentBuilder_ intent(Context context) {
        return new ExamineOrderActivity_.IntentBuilder_(context);
    }

    public static ExamineOrderActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ExamineOrderActivity_.IntentBuilder_(fragment);
    }

    public static ExamineOrderActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ExamineOrderActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T >T getBean(Class<T> beanClass) {
        // The cast is unchecked, so the caller must ask with the same class the bean was stored
        // under.
        return ((T)beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null. Only the submit button and the
        // background view are null-checked before listeners are attached to them.
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mListView = ((PinnedHeaderListView) hasViews.internalFindViewById(R.id.pinned_header_listview));
        mExamineCode = ((TextView) hasViews.internalFindViewById(R.id.order_query_order_code));
        mLogisticsCode = ((TextView) hasViews.internalFindViewById(R.id.order_query_logistics_code));
        mSubmitButton = ((Button) hasViews.internalFindViewById(R.id.button_submit));
        mSoftKeyboard = ((SoftKeyboard) hasViews.internalFindViewById(R.id.softkeyboard));
        View view_background = hasViews.internalFindViewById(R.id.layout_background);
        if (mSubmitButton!= null) {
            mSubmitButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // A tap on the submit button calls preSubmit, not submit.
                    ExamineOrderActivity_.this.preSubmit(view);
                }
            }
            );
        }
        if (view_background!= null) {
            view_background.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Tapping the background layout calls hideSoftKeyboard.
                    ExamineOrderActivity_.this.hideSoftKeyboard();
                }
            }
            );
        }
        // afterViews runs only after every field has been bound and both listeners have been set.
        afterViews();
    }

    private void injectExtras_() {
        // A missing extras bundle, or a missing key, leaves the field at whatever value it already
        // held.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(EXTRA_ORDER_CODE_EXTRA)) {
                extraOrderCode = extras_.getString(EXTRA_ORDER_CODE_EXTRA);
            }
            if (extras_.containsKey(EXTRA_MODE_EXTRA)) {
                extraMode = extras_.getInt(EXTRA_MODE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The replacement intent's extras are read again and overwrite the fields; the views are
        // not bound a second time.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    protected void submit(final View v) {
        // The parent's submit runs on a BackgroundExecutor task and this method returns at once.
        // Any throwable is passed to the thread's default uncaught-exception handler, not
        // swallowed.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ExamineOrderActivity_.super.submit(v);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Exactly one of the two fragment fields is set, and only when the builder was made from a
     * fragment; the context then comes from fragment.getActivity().
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<ExamineOrderActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ExamineOrderActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ExamineOrderActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ExamineOrderActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is picked in this order: support fragment, then platform fragment, then
            // an Activity context. The result returns to whichever one launched. A non-Activity
            // context falls through to a plain startActivity with no request code, so no result
            // comes back.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ == null) {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                } else {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }

        public ExamineOrderActivity_.IntentBuilder_ extraOrderCode(String extraOrderCode) {
            // Stores the order code under the key that injectExtras_ reads on the receiving side.
            return super.extra(EXTRA_ORDER_CODE_EXTRA, extraOrderCode);
        }

        public ExamineOrderActivity_.IntentBuilder_ extraMode(int extraMode) {
            // Stores the mode as an int; injectExtras_ reads it back with getInt.
            return super.extra(EXTRA_MODE_EXTRA, extraMode);
        }

    }

}
