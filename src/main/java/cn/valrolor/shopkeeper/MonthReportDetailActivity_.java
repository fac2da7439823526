/*
 * Extends MonthReportDetailActivity with the setup its hooks rely on, in a fixed order. init_
 * fills the preferences, application, web client and intent extras, then calls afterInject.
 * Setting the layout then fires onViewChanged, which binds the views, attaches the click handlers
 * and calls afterViews last. The static OnViewChangedNotifier slot is swapped only around init_
 * and super.onCreate, so this activity's listener lands on its own notifier. IntentBuilder_ writes
 * the extras under the same keys injectExtras_ reads, and changeMonthlyRecordState is moved onto
 * the background executor.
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

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.MonthReportTopbar;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Wires the injected fields, the position and months extras, the views and the month and answer
 * buttons onto MonthReportDetailActivity, and runs changeMonthlyRecordState in the background.
 * Launch it with intent(...).position(...).months(...).
 */
public final class MonthReportDetailActivity_
    extends MonthReportDetailActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * The builder uses these keys to write the extras and injectExtras_ uses them to read them
     * back. If only one side changed, the field would silently keep its default.
     */
    public final static String POSITION_EXTRA = "position";
    public final static String MONTHS_EXTRA = "months";
    /**
     * Collects the listener registered in init_. Every setContentView overload fires it, so
     * replacing the content view reruns view binding and afterViews.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Per-activity storage behind getBean and putBean. It is keyed by class, so a second putBean
     * for the same class replaces the first bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier hands back the notifier it displaced. Keeping it lets the static slot be
        // put back exactly as it was found once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so afterInject already sees every injected field and
        // both extras.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes after super.onCreate. Its notification binds the views and calls afterViews, so
        // afterViews always follows afterInject.
        setContentView(R.layout.activity_month_report_detail);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // This is an unchecked cast. A wrong T at the call site fails with ClassCastException
        // where the result is assigned, not inside this method.
        return ((T) findViewById(id));
    }

    /**
     * The extras are read before afterInject, which parses months and builds the page adapter.
     */
    private void init_(Bundle savedInstanceState) {
        mAppPref = new AppPref_(this);
        mInterfacePref = new InterfacePref_(this);
        // Registers on whichever notifier is current, which onCreate has just made this activity's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the layout is attached, because onViewChanged looks up every view by
        // id.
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
     * Launching through this builder targets the subclass, so the injection in onCreate actually
     * runs.
     */
    public static MonthReportDetailActivity_ .IntentBuilder_ intent(Context context) {
        return new MonthReportDetailActivity_ .IntentBuilder_(context);
    }

    public static MonthReportDetailActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
        return new MonthReportDetailActivity_ .IntentBuilder_(fragment);
    }

    public static MonthReportDetailActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new MonthReportDetailActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public<T> T getBean(Class<T> beanClass) {
        // Returns null for a class that was never put.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the id is absent from the layout. Each clickable view below
        // is therefore null-checked before a listener is attached.
        mTopbar = ((MonthReportTopbar) hasViews.internalFindViewById(R.id.topbar));
        mViewPager = ((ViewPager) hasViews.internalFindViewById(R.id.viewpager));
        mBtnLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.month_report_btn_layout));
        mPreMonth = ((ViewGroup) hasViews.internalFindViewById(R.id.month_report_pre_month));
        mNextMonth = ((ViewGroup) hasViews.internalFindViewById(R.id.month_report_next_month));
        mButtonConfirm = ((Button) hasViews.internalFindViewById(R.id.month_report_button_confirm));
        mButtonQuestion = ((Button) hasViews.internalFindViewById(R.id.month_report_button_question));
        if (mPreMonth!= null) {
            mPreMonth.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The qualified this reaches the activity, since plain this inside the
                    // anonymous listener is the listener itself.
                    MonthReportDetailActivity_.this.preMonth();
                }

            }
            );
        }
        if (mNextMonth!= null) {
            mNextMonth.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MonthReportDetailActivity_.this.nextMonth();
                }

            }
            );
        }
        if (mButtonConfirm!= null) {
            mButtonConfirm.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MonthReportDetailActivity_.this.confirm();
                }

            }
            );
        }
        if (mButtonQuestion!= null) {
            mButtonQuestion.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MonthReportDetailActivity_.this.question();
                }

            }
            );
        }
        // Runs only after all views and listeners are bound, so afterViews can use them.
        afterViews();
    }

    /**
     * A missing extra keeps position 0 and months null; afterInject then keeps the empty array.
     */
    private void injectExtras_() {
        // getExtras returns null when the intent carries no extras, which the check below covers.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // The containsKey guards leave a field at its prior value when its key is absent. For
            // example, on a later setIntent without a position key, position stays 3 rather than
            // dropping to the 0 that getInt would give.
            if (extras_.containsKey(POSITION_EXTRA)) {
                position = extras_.getInt(POSITION_EXTRA);
            }
            if (extras_.containsKey(MONTHS_EXTRA)) {
                months = extras_.getString(MONTHS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras for the new intent. afterInject and afterViews are not called again
        // here.
        injectExtras_();
    }

    @Override
    protected void changeMonthlyRecordState(final int qaFlg, final String questionText) {
        // The request runs on the background executor; the base method reports back through
        // showProgress and showMessage, which post to the main thread themselves.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // The call goes to the base implementation rather than this override, so it
                    // does not queue yet another background task.
                    MonthReportDetailActivity_.super.changeMonthlyRecordState(qaFlg, questionText);
                } catch (Throwable e) {
                    // Any throwable from the request is passed to the process's default
                    // uncaught-exception handler instead of being lost in the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch intent for this subclass. position and months add the extras, and the
     * inherited start or startForResult launches from the context or fragment that was given.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MonthReportDetailActivity_ .IntentBuilder_>
    {

        /**
         * Only the constructor that was used sets one of these two fields, so at most one is
         * non-null.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MonthReportDetailActivity_.class);
        }

        /**
         * The fragment's getActivity() becomes the builder's context, so the fragment should
         * already be attached.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), MonthReportDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), MonthReportDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment, then an Activity
            // context. A plain Context cannot receive a result, so it falls back to startActivity
            // and the request code is dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ == null) {
                    if (context instanceof Activity) {
                        Activity _activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(_activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                } else {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
            }
            // The returned starter wraps the context so a caller can chain a transition animation
            // after starting.
            return new PostActivityStarter(context);
        }

        public MonthReportDetailActivity_ .IntentBuilder_ position(int position) {
            // For example, position(2) stores 2 under the position key, which injectExtras_ later
            // reads into the field.
            return super.extra(POSITION_EXTRA, position);
        }

        public MonthReportDetailActivity_ .IntentBuilder_ months(String months) {
            // The months value travels as one string. MonthReportListActivity passes the JSON text
            // of its whole month array here.
            return super.extra(MONTHS_EXTRA, months);
        }

    }

}
