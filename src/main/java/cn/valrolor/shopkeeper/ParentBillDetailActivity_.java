/*
 * Extends ParentBillDetailActivity with dependency injection, intent-extra reading, view binding
 * and thread dispatch. onCreate installs this instance's notifier, then runs init_ before the
 * parent's onCreate: init_ registers the activity as a view listener, fetches the application and
 * helper singletons, reads the ParentBillCode extra and calls afterInject. setContentView then
 * inflates the layout and fires onViewChanged, which binds every view field, hooks the cancel
 * button and calls afterViews. showData and finishCancelMerge are posted to the UI thread, while
 * syncParentBillDetailsProgress and cancelMerge run on the background executor. IntentBuilder_
 * builds the Intent that opens this screen and stores the code under the same extra key.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.view.FullHeightListView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ParentBillDetailActivity_
    extends ParentBillDetailActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Key shared by injectExtras_ and IntentBuilder_.ParentBillCode, so a launch through the
     * builder is always read back here.
     */
    public final static String PARENT_BILL_CODE_EXTRA = "ParentBillCode";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration inside init_ land on this instance's notifier. The
        // previous notifier is restored right after the parent's onCreate so that later
        // registrations elsewhere are not captured here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; the overridden setContentView notifies listeners,
        // so view fields exist only from this point on.
        setContentView(R.layout.activity_parentbill_detail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of another type surfaces as a ClassCastException at the caller's
        // assignment, not here.
        return(T) findViewById(id);
    }

    /**
     * Order matters: fields and the extra are set before afterInject runs, and views are not yet
     * bound at that point.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    /**
     * Each setContentView overload notifies listeners, so replacing the content view re-runs
     * onViewChanged and rebinds every field.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ParentBillDetailActivity_ .IntentBuilder_ intent(Context context) {
        return new ParentBillDetailActivity_ .IntentBuilder_(context);
    }

    public static ParentBillDetailActivity_ .IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ParentBillDetailActivity_ .IntentBuilder_(fragment);
    }

    public static ParentBillDetailActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment fragmentSupport) {
        return new ParentBillDetailActivity_ .IntentBuilder_(fragmentSupport);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T> T getBean(Class<T> beanClass) {
        // Returns null for a class that was never stored with putBean.
        return((T) beans_.get(beanClass));
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the current layout lacks that id; only the cancel button
        // below is null-checked.
        topbar = hasViews.internalFindViewById(R.id.topbar);
        mOrderDate = hasViews.internalFindViewById(R.id.order_date);
        tv_bill = hasViews.internalFindViewById(R.id.tv_bill);
        tv_total = hasViews.internalFindViewById(R.id.tv_total);
        tv_topay = hasViews.internalFindViewById(R.id.tv_topay);
        tv_spmx = hasViews.internalFindViewById(R.id.tv_spmx);
        num_spmx = hasViews.internalFindViewById(R.id.num_spmx);
        sum_pscy = hasViews.internalFindViewById(R.id.sum_pscy);
        sum_spmx = hasViews.internalFindViewById(R.id.sum_spmx);
        ll_zfls = hasViews.internalFindViewById(R.id.ll_zfls);
        ll_zdmx = hasViews.internalFindViewById(R.id.ll_zdmx);
        FHList_zfls = hasViews.internalFindViewById(R.id.FHList_zfls);
        FHList_zdmx = hasViews.internalFindViewById(R.id.FHList_zdmx);
        {
            View view = hasViews.internalFindViewById(R.id.textview_merge_bills_cancel);
            // The null check lets layouts without the cancel button load without attaching a
            // listener.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // Dispatches to the override below, so the click starts the cancellation
                        // on a background thread.
                        cancelMerge();
                    }
                }
                );
            }
        }
        // Runs only after all view fields above are assigned.
        afterViews();
    }

    /**
     * If there are no extras or the key is absent, ParentBillCode keeps its previous value.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(PARENT_BILL_CODE_EXTRA)) {
                ParentBillCode = extras_.getString(PARENT_BILL_CODE_EXTRA);
            }
        }
    }

    /**
     * Re-reading the extras makes a newly delivered intent replace ParentBillCode.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ParentBillDetailActivity_ .IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ParentBillDetailActivity_ .class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ParentBillDetailActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ParentBillDetailActivity_ .class);
            fragmentSupport_ = fragment;
        }

        /**
         * Launch target in order of precedence: support fragment, platform fragment, Activity
         * context, then any other context. A plain context cannot receive a result, so it uses
         * startActivity and the request code is dropped.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Writes the same key that injectExtras_ reads.
         */
        public ParentBillDetailActivity_ .IntentBuilder_ ParentBillCode(String ParentBillCode) {
            return super.extra("ParentBillCode", ParentBillCode);
        }

    }

    @Override
    protected void showData() {
        // A zero delay posts to the main thread as soon as possible, so background work such as
        // syncParentBillDetailsProgress can refresh the screen through this override.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ParentBillDetailActivity_.super.showData();
            }
        }, 0L);
    }

    @Override
    protected void finishCancelMerge() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ParentBillDetailActivity_.super.finishCancelMerge();
            }
        }, 0L);
    }

    @Override
    protected void syncParentBillDetailsProgress() {
        // Runs the parent's sync on the background executor. Any Throwable is passed to the
        // default uncaught-exception handler instead of being lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ParentBillDetailActivity_.super.syncParentBillDetailsProgress();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void cancelMerge() {
        // Called from the cancel button's click on the UI thread, so the parent's network-bound
        // cancellation runs off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ParentBillDetailActivity_.super.cancelMerge();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

}
