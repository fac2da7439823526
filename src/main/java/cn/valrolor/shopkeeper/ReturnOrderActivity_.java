/*
 * Shows and edits a return order, taking an order code and a mode from its intent. It binds the
 * header text views, layouts, detail list and three buttons, and hands the superclass's work to
 * the right thread. onCreate injects helpers and the extras before the superclass runs; setting
 * the layout then fires the notifier, so onViewChanged finds the views, wires the cancel, submit
 * and modify buttons, and calls afterViews. Display work such as showData, refreshTotal, the
 * dialogs and finish is posted to the UI thread, while detail checks, cancelling, submitting and
 * progress syncing run as background tasks. The nested builder writes extras under the same keys
 * that injectExtras_ reads.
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

public final class ReturnOrderActivity_
        extends ReturnOrderActivity
        implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by injectExtras_ and the builder's orderCode and mode setters, so changing
     * a key changes both the writing side and the reading side.
     */
    public final static String ORDER_CODE_EXTRA = "orderCode";
    public final static String MODE_EXTRA = "mode";
    /**
     * Per-instance notifier that receives this activity's registration in init_ and is fired by
     * every setContentView variant.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store for BeanHolder, keyed by class; getBean gives null for a class never put.
     */
    private final Map<Class<?> , Object > beans_ = new HashMap<Class<?> , Object >();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current only while init_ and super.onCreate run, so the
        // listener registration in init_ attaches here; the previous notifier is restored right
        // after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the overridden setContentView, which fires the notifier and so runs
        // onViewChanged after injection is complete.
        setContentView(R.layout.activity_return_order);
    }

    @Override
    public < T extends View > T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        // Extras are copied in before afterInject, so afterInject already sees orderCode and mode
        // from the launching intent.
        injectExtras_();
        afterInject();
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

    public static ReturnOrderActivity_.IntentBuilder_ intent(Context context) {
        return new ReturnOrderActivity_.IntentBuilder_(context);
    }

    public static ReturnOrderActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ReturnOrderActivity_.IntentBuilder_(fragment);
    }

    public static ReturnOrderActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ReturnOrderActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the layout lacks that id; of these views only the three
        // buttons are null-checked before use.
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mReturnOrderDate = ((TextView) hasViews.internalFindViewById(R.id.return_order_request_date));
        mReturnOrderCode = ((TextView) hasViews.internalFindViewById(R.id.return_order_code));
        mReturnOrderType = ((TextView) hasViews.internalFindViewById(R.id.return_order_type));
        mReturnBillCode = ((TextView) hasViews.internalFindViewById(R.id.return_bill_code));
        mReturnBillDanbie = ((TextView) hasViews.internalFindViewById(R.id.return_bill_danbie));
        mBillCodeLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.bill_code_layout));
        mBillCode = ((TextView) hasViews.internalFindViewById(R.id.bill_code));
        mBillDanbie = ((TextView) hasViews.internalFindViewById(R.id.bill_danbie));
        mReturnOrderMoneyLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.return_order_money_layout));
        mReturnOrderMoney = ((TextView) hasViews.internalFindViewById(R.id.return_order_money));
        mReturnOrderStatus = ((TextView) hasViews.internalFindViewById(R.id.order_status));
        mReturnOrderCancelStatus = ((TextView) hasViews.internalFindViewById(R.id.order_cancel_status));
        FHList_thmx = ((FullHeightListView) hasViews.internalFindViewById(R.id.FHList_thmx));
        mFixNumTitle = ((TextView) hasViews.internalFindViewById(R.id.tv_fix_num_title));
        mViewHeaders = hasViews.internalFindViewById(R.id.view_headers);
        mEditHeaders = hasViews.internalFindViewById(R.id.edit_headers);
        mBottomLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.bottom_layout));
        mModifyLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.modify_layout));
        mSubmitLayout = ((ViewGroup) hasViews.internalFindViewById(R.id.submit_layout));
        mAmountTextView = ((TextView) hasViews.internalFindViewById(R.id.amount_view));
        mHasReplyTextView = ((TextView) hasViews.internalFindViewById(R.id.tv_return_order_details_has_reply));
        View view = hasViews.internalFindViewById(R.id.cancel_button);
        View view_ = hasViews.internalFindViewById(R.id.submit_button);
        View view__ = hasViews.internalFindViewById(R.id.modify_button);
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // cancel_button calls cancelReturnOrder on the UI thread, while submit_button
                    // calls submitReturnOrder, which this class moves to a background task.
                    ReturnOrderActivity_.this.cancelReturnOrder(view);
                }

            }
            );
        }
        if (view_!= null) {
            view_.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReturnOrderActivity_.this.submitReturnOrder(view);
                }

            }
            );
        }
        if (view__!= null) {
            view__.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReturnOrderActivity_.this.modifyMode();
                }

            }
            );
        }
        // Runs after every view field and button listener above is set.
        afterViews();
    }

    private void injectExtras_() {
        // getExtras gives null when the intent carries no extras, and then both fields keep their
        // current values.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // Each key is read only when present, so a missing key keeps the field's earlier value
            // instead of resetting it. For example, an intent built with mode(2) alone sets mode
            // to 2 and leaves orderCode as it was.
            if (extras_.containsKey(ORDER_CODE_EXTRA)) {
                orderCode = extras_.getString(ORDER_CODE_EXTRA);
            }
            if (extras_.containsKey(MODE_EXTRA)) {
                mode = extras_.getInt(MODE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so a replacement intent updates orderCode and mode; any key absent
        // from the new extras leaves its field unchanged.
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 241 hands only the data intent to getUploadImagePath, without the result
        // code, while 242 passes both to getCameraData. Other codes are ignored after super has
        // seen them.
        switch (requestCode) {
            case 241:
                getUploadImagePath(data);
                break;
            case 242:
                getCameraData(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    protected void modifiedReturnOrder() {
        // The superclass body is handed to UiThreadExecutor with no delay so it runs on the main
        // thread whichever thread calls it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReturnOrderActivity_.super.modifiedReturnOrder();
            }

        }
        , 0);
    }

    @Override
    public void finish() {
        // Even finish goes through UiThreadExecutor, so it can be called from one of the
        // background tasks below and the superclass finish still runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReturnOrderActivity_.super.finish();
            }

        }
        , 0);
    }

    @Override
    protected void setReturnReasons(final JSONArray rRList) {
        // The reasons array is captured as final and reaches the superclass on the main thread as
        // the same object.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReturnOrderActivity_.super.setReturnReasons(rRList);
            }

        }
        , 0);
    }

    @Override
    protected void showData() {
        // Main-thread wrapper like the others here, so background work can trigger the display
        // update without touching views off the main thread itself.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReturnOrderActivity_.super.showData();
            }

        }
        , 0);
    }

    @Override
    protected void refreshTotal() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReturnOrderActivity_.super.refreshTotal();
            }

        }
        , 0);
    }

    @Override
    protected void openDialog(final JSONObject detail) {
        // The detail object is captured by reference, so changes made to it before the task runs
        // are what the dialog sees.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReturnOrderActivity_.super.openDialog(detail);
            }

        }
        , 0);
    }

    @Override
    protected void openEditDialog(final JSONObject detail) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReturnOrderActivity_.super.openEditDialog(detail);
            }

        }
        , 0);
    }

    @Override
    protected void checkDetail(final JSONObject detail) {
        // The superclass check runs as a background task and this call returns at once with the
        // detail captured for it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReturnOrderActivity_.super.checkDetail(detail);
                } catch (Throwable e) {
                    // Throwables are forwarded to the default uncaught exception handler rather
                    // than staying inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void doCancelReturnOrder(final View view) {
        // The view passed in is carried to the background task unchanged and handed to the
        // superclass there.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReturnOrderActivity_.super.doCancelReturnOrder(view);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void submitReturnOrder(final View view) {
        // This is also the submit button's click target, so a click returns immediately and the
        // superclass body runs off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReturnOrderActivity_.super.submitReturnOrder(view);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void syncOrderDetailsProgress() {
        // Progress syncing for the order details runs in the background; the superclass reaches
        // the UI through the main-thread wrappers above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReturnOrderActivity_.super.syncOrderDetailsProgress();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void syncBillDetailsProgress() {
        // Same background hand-off as syncOrderDetailsProgress, for the bill details.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReturnOrderActivity_.super.syncBillDetailsProgress();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<ReturnOrderActivity_.IntentBuilder_>
    {

        private androidx.fragment.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ReturnOrderActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), ReturnOrderActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ReturnOrderActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order is support fragment first, then platform fragment, then an Activity
            // context through ActivityCompat.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context can only start the activity, so no result comes
                        // back for requestCode.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public ReturnOrderActivity_.IntentBuilder_ orderCode(String orderCode) {
            // Puts the code under the same key injectExtras_ reads; orderCode("R1") puts "R1" in
            // the intent, and on create injectExtras_ copies it into orderCode.
            return super.extra(ORDER_CODE_EXTRA, orderCode);
        }

        public ReturnOrderActivity_.IntentBuilder_ mode(int mode) {
            // Stored as an int because injectExtras_ reads it with getInt; mode(2) comes back as 2
            // there.
            return super.extra(MODE_EXTRA, mode);
        }

    }

}
