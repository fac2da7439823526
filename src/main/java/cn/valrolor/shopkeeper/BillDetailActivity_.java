/*
 * A subclass of BillDetailActivity that fills in its dependencies, reads the launch extras, binds
 * its views, and moves two work methods onto the right threads. In onCreate, init_ assigns the
 * preferences, application and helper singletons, reads the BillCode and mode extras, and calls
 * afterInject, all before super.onCreate runs. setContentView then fires the view-changed
 * notifier, so onViewChanged looks up every view field and only then calls afterViews. showData is
 * posted to the UI thread and syncBillDetailsProgress runs on a background executor. The nested
 * IntentBuilder_ builds the launching intent with the same two extras.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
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
import org.json.JSONObject;

public final class BillDetailActivity_ extends BillDetailActivity implements BeanHolder, HasViews, OnViewChangedListener {

    public final static String BILL_CODE_EXTRA = "BillCode";
    public final static String MODE_EXTRA = "mode";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's own notifier before init_ means the listener registered
        // inside init_ attaches to this instance. The previous notifier is restored after
        // super.onCreate, so other holders keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the view fields are still null during
        // afterInject and the parent's onCreate.
        setContentView(R.layout.activity_billdetail);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a mismatched type fails with ClassCastException where the
        // caller assigns the result, not here.
        return (T) findViewById(id);
    }

    /**
     * Extras are injected before afterInject, so BillCode and mode already hold their launch
     * values when afterInject runs.
     */
    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies, so onViewChanged and afterViews run again after
        // any content change.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Lookup is by exact class key, and the result is null when nothing was put for that
        // class.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id in the current layout. An id absent from the layout leaves
        // the field null, and a view of another type fails the cast.
        topbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        now_order_code = ((TextView) hasViews.internalFindViewById(R.id.now_order_code));
        mOrderDate = ((TextView) hasViews.internalFindViewById(R.id.order_date));
        mPici = ((TextView) hasViews.internalFindViewById(R.id.pici));
        now_order_code_cancelled = ((TextView) hasViews.internalFindViewById(R.id.now_order_code_cancelled));
        tv_bill = ((TextView) hasViews.internalFindViewById(R.id.tv_bill));
        tv_erp_bill = ((TextView) hasViews.internalFindViewById(R.id.tv_erp_bill));
        layout_express_price = ((LinearLayout) hasViews.internalFindViewById(R.id.layout_express_price));
        tv_express_price = ((TextView) hasViews.internalFindViewById(R.id.tv_express_price));
        tv_order_ht_qty = ((TextView) hasViews.internalFindViewById(R.id.tv_order_ht_qty));
        tv_add_order_price = ((TextView) hasViews.internalFindViewById(R.id.tv_add_order_price));
        tv_total = ((TextView) hasViews.internalFindViewById(R.id.tv_total));
        tv_topay = ((TextView) hasViews.internalFindViewById(R.id.tv_topay));
        ll_refund_money = ((ViewGroup) hasViews.internalFindViewById(R.id.ll_refund_money));
        tv_refund_total = ((TextView) hasViews.internalFindViewById(R.id.tv_refund_total));
        tv_refunded_total = ((TextView) hasViews.internalFindViewById(R.id.tv_refunded_total));
        tv_spmx = ((TextView) hasViews.internalFindViewById(R.id.tv_spmx));
        num_spmx = ((TextView) hasViews.internalFindViewById(R.id.num_spmx));
        sum_pscy = ((TextView) hasViews.internalFindViewById(R.id.sum_pscy));
        sum_spmx = ((TextView) hasViews.internalFindViewById(R.id.sum_spmx));
        ll_zfls = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_zfls));
        ll_pscy = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_pscy));
        ll_spmx = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_spmx));
        FHList_zfls = ((FullHeightListView) hasViews.internalFindViewById(R.id.FHList_zfls));
        FHList_pscy = ((FullHeightListView) hasViews.internalFindViewById(R.id.FHList_pscy));
        FHList_spmx = ((FullHeightListView) hasViews.internalFindViewById(R.id.FHList_spmx));
        // afterViews runs only after every view field above has been assigned.
        afterViews();
    }

    private void injectExtras_() {
        // With no extras at all, both fields keep their current values. Each key is checked on its
        // own, so a missing key leaves only that field unchanged.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(BILL_CODE_EXTRA)) {
                BillCode = extras_.getString(BILL_CODE_EXTRA);
            }
            if (extras_.containsKey(MODE_EXTRA)) {
                mode = extras_.getInt(MODE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    protected void showData(final JSONObject bill) {
        // The call is posted to the UI thread with no delay, so showData may be called from the
        // background sync task.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BillDetailActivity_.super.showData(bill);
            }
        }
        , 0L);
    }

    @Override
    protected void syncBillDetailsProgress() {
        // The parent's sync runs off the UI thread. Any throwable is handed to the default
        // uncaught-exception handler instead of being swallowed.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    BillDetailActivity_.super.syncBillDetailsProgress();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BillDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context, and the fragment is kept so that
            // startForResult routes the result back to it.
            super(fragment.getActivity(), BillDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BillDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * This PostActivityStarter takes into account the options
         * set on the IntentBuilder when starting the Activity for result
         *
         * @return the starter instance to use
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Precedence is the support fragment, then the framework fragment, then an Activity
            // context. Any other context uses a plain startActivity, so no result is delivered.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * The bill code
         */
        public IntentBuilder_ BillCode(String billCode) {
            // The value is stored under the "BillCode" key that injectExtras_ reads back into the
            // BillCode field.
            return super.extra(BILL_CODE_EXTRA, billCode);
        }

        public IntentBuilder_ mode(int mode) {
            // The value is stored as an int under "mode", which injectExtras_ reads with getInt.
            return super.extra(MODE_EXTRA, mode);
        }
    }

}
