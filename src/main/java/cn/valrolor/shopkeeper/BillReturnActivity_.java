/*
 * Subclass of BillReturnActivity that does its AndroidAnnotations wiring. Inside onCreate, and
 * before the base onCreate runs, it injects the application, the web and SQLite helper singletons
 * and the BillCode and OrderCode intent extras, then calls afterInject. Setting the layout fires
 * onViewChanged, which binds the layout's views, hooks up the submit button and calls afterViews.
 * Several base methods are overridden. The ones that touch the UI are handed to the main thread,
 * and three others run on a background executor; each still calls the base implementation. The
 * nested IntentBuilder_ builds the launching intent with the two extras.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import org.json.JSONArray;
import org.json.JSONObject;

public final class BillReturnActivity_ extends BillReturnActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bundle keys that injectExtras_ reads and the IntentBuilder_ setters write, so both sides
     * must use the same string.
     */
    public final static String BILL_CODE_EXTRA = "BillCode";
    public final static String ORDER_CODE_EXTRA = "OrderCode";
    /**
     * Holds the listeners registered during init_ and fires them each time one of the
     * setContentView overloads finishes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backing map for BeanHolder, keyed by class, so it keeps at most one bean per type; a second
     * putBean for the same class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is installed before injection so that the registration in init_ attaches
        // this activity to onViewChangedNotifier_. The previous notifier is restored right after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection and afterInject run before super.onCreate, so base code called from onCreate
        // already sees the helpers and extras.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating here goes through the overridden setContentView, so onViewChanged and
        // afterViews run only after injection has finished.
        setContentView(R.layout.activity_billreturn);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Used by onViewChanged for each view lookup; it returns null when the id is not in the
        // current layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is installed at this moment, which during onCreate is
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        // Extras are read before afterInject so that afterInject can already use BillCode and
        // OrderCode.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Every overload notifies, so the views are bound again whenever the content view is
        // replaced, not only the first time.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for launching this screen: set BillCode and OrderCode on the returned builder,
     * then start it or call startForResult.
     */
    public static BillReturnActivity_.IntentBuilder_ intent(Context context) {
        return new BillReturnActivity_.IntentBuilder_(context);
    }

    public static BillReturnActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new BillReturnActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Overload for androidx fragments; startForResult then delivers the result to that fragment.
     */
    public static BillReturnActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new BillReturnActivity_.IntentBuilder_(supportFragment);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T> T getBean(Class<T> classBean) {
        // Returns null when no bean was put for that class. The cast is unchecked, so a mismatched
        // value fails only where the caller uses it.
        return ((T) beans_.get(classBean));
    }

    @Override
    public<T> void putBean(Class<T> classBean, T bean) {
        beans_.put(classBean, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view whose id is missing from the inflated layout leaves its field null.
        topbar = hasViews.internalFindViewById(R.id.topbar);
        now_order_code = hasViews.internalFindViewById(R.id.now_order_code);
        mOrderDate = hasViews.internalFindViewById(R.id.order_date);
        mPici = hasViews.internalFindViewById(R.id.pici);
        now_order_code_cancelled = hasViews.internalFindViewById(R.id.now_order_code_cancelled);
        tv_bill = hasViews.internalFindViewById(R.id.tv_bill);
        tv_total = hasViews.internalFindViewById(R.id.tv_total);
        mAmountTextView = hasViews.internalFindViewById(R.id.amount_view);
        FHList_spmx = hasViews.internalFindViewById(R.id.FHList_spmx);
        View view_submit_button = hasViews.internalFindViewById(R.id.submit_button);
        // The listener is attached only if the layout has submit_button. A click goes through the
        // overridden submitReturnOrder, so the submission runs on the background executor.
        if (view_submit_button!= null) {
            view_submit_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    BillReturnActivity_.this.submitReturnOrder();
                }
            });
        }
        // Called last so that afterViews can use every field bound above.
        afterViews();
    }

    private void injectExtras_() {
        // With no extras, BillCode and OrderCode keep their field values. Each key is copied only
        // when present, so a missing key never overwrites an existing value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(BILL_CODE_EXTRA)) {
                BillCode = extras_.getString(BILL_CODE_EXTRA);
            }
            if (extras_.containsKey(ORDER_CODE_EXTRA)) {
                OrderCode = extras_.getString(ORDER_CODE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reading the extras again keeps BillCode and OrderCode in step with an intent that
        // replaces the one the activity started with.
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 241 sends only the data intent to getUploadImagePath, and 242 sends the
        // result code and data to getCameraData. Any other code is handled only by the base class.
        switch (requestCode) {
            case 241 :
                getUploadImagePath (data);
                break;
            case 242 :
                getCameraData (resultCode, data);
                break;
        }
    }

    @Override
    protected void submitSuccess(final String order_code) {
        // The base method is handed to the main thread with zero delay, so it can update views
        // even when called from a background thread; it may run after this call returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillReturnActivity_.super.submitSuccess(order_code);
            }
        }
        , 0);
    }

    @Override
    protected void setReturnReasons(final JSONArray reasons) {
        // Same main-thread hand-off as submitSuccess; the reasons array is captured as final for
        // the runnable.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillReturnActivity_.super.setReturnReasons(reasons);
            }
        }
        , 0);
    }

    @Override
    protected void showData(final JSONObject billinfo_json) {
        // Same main-thread hand-off; the bill JSON is captured as final for the runnable.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillReturnActivity_.super.showData(billinfo_json);
            }
        }
        , 0);
    }

    @Override
    protected void refreshTotal() {
        // Same main-thread hand-off, with no arguments to capture.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillReturnActivity_.super.refreshTotal();
            }
        }
        , 0);
    }

    @Override
    protected void openDialog(final JSONObject billinfo) {
        // Same main-thread hand-off; the dialog is built and shown on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillReturnActivity_.super.openDialog(billinfo);
            }
        }
        , 0);
    }

    @Override
    protected void requestPermissions() {
        // Requesting permissions is also handed to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BillReturnActivity_.super.requestPermissions();
            }
        }
        , 0);
    }

    @Override
    protected void checkDetail(final JSONObject detail) {
        // The base checkDetail runs on BackgroundExecutor, so the caller returns at once and the
        // work happens off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BillReturnActivity_.super.checkDetail(detail);
                } catch (Throwable e) {
                    // Any Throwable, errors included, goes to the default uncaught-exception
                    // handler instead of being swallowed inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void submitReturnOrder() {
        // The button click returns at once; the submission runs in the background, and exceptions
        // take the same path as in checkDetail.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BillReturnActivity_.super.submitReturnOrder();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void syncBillDetailsProgress() {
        // Runs in the background and handles exceptions the same way as checkDetail.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BillReturnActivity_.super.syncBillDetailsProgress();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builder for the launching intent. It records which kind of fragment, if any, created it so
     * that startForResult can return the result to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<BillReturnActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BillReturnActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity supplies the context for the intent, and the fragment is
            // kept for result delivery.
            super(fragment.getActivity(), BillReturnActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BillReturnActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Dispatch order is the androidx fragment, then the platform fragment, then an
            // Activity context. A plain Context cannot receive results, so it falls back to
            // startActivity and requestCode is not used.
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
         * Stores the value under BILL_CODE_EXTRA, the key that injectExtras_ reads in the started
         * activity.
         */
        public BillReturnActivity_.IntentBuilder_ BillCode(String billCode) {
            return super.extra(BILL_CODE_EXTRA, billCode);
        }

        /**
         * Stores the value under ORDER_CODE_EXTRA.
         */
        public BillReturnActivity_.IntentBuilder_ OrderCode(String orderCode) {
            return super.extra(ORDER_CODE_EXTRA, orderCode);
        }

    }

}
