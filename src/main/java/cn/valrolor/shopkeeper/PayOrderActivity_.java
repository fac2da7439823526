/*
 * Sets up the pay-order screen so that its preferences, application object, helper and intent
 * extras are filled in before the base onCreate runs, then binds its views once the layout is set.
 * Control runs through onCreate, init_, afterInject, the base onCreate, setContentView,
 * onViewChanged and afterViews, so afterViews sees the injected fields. Callers open the screen
 * through the static intent methods, whose builder writes the same extra keys that injectExtras_
 * reads back. The server-result check and the merge cancel run on a background executor instead of
 * the calling thread.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.view.ProgressWebView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PayOrderActivity_
    extends PayOrderActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by the builder setters and injectExtras_. If one side is renamed without
     * the other, that field stays unset when the screen opens.
     */
    public static final String BILL_CODE_EXTRA = "billCode";
    public static final String BILL_PRICE_EXTRA = "billPrice";
    public static final String ORDER_CODE_EXTRA = "orderCode";
    public static final String PAGE_FROM_EXTRA = "pageFrom";
    public static final String PARENT_BILL_CODE_EXTRA = "parentBillCode";
    /**
     * Per-activity notifier. onCreate installs it as the global notifier while init_ runs, so the
     * listener registered there lands on this notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store keyed by class. A class that was never stored reads back as null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must happen before init_, because registerOnViewChangedListener adds to
        // whichever notifier is current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate, so the base onCreate and afterInject already see
        // the prefs, mApp and the extras.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previous notifier so that later registrations do not attach to this
        // activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, which calls onViewChanged and, through it,
        // afterViews.
        setContentView(R.layout.activity_pay_order);
    }

    @Override
    public <T
        extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * mApp and the helper are assigned and the extras injected before afterInject, so afterInject
     * can read orderCode and the other extras.
     */
    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(this);
        mAppPref = new AppPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        webClientHelper = WebClientHelper_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies after the base call, so views are looked up in the
        // new content. Replacing the content again rebinds the fields and reruns afterViews.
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

    public static PayOrderActivity_.IntentBuilder_ intent(Context context) {
        return new PayOrderActivity_.IntentBuilder_(context);
    }

    public static PayOrderActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new PayOrderActivity_.IntentBuilder_(supportFragment);
    }

    public static PayOrderActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PayOrderActivity_.IntentBuilder_(fragment);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T> T getBean(Class<T> beanClass) {
        // Unchecked cast: the caller must read with the same class it stored under, or a
        // ClassCastException surfaces where the result is used.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is assigned even when a lookup returns null. The click listener is added only
        // when the share view exists.
        topbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        webView = ((ProgressWebView) hasViews.internalFindViewById(R.id.webview));
        payShareView = hasViews.internalFindViewById(R.id.textview_pay_share);
        if (payShareView!= null) {
            payShareView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    sharePay();
                }

            }
            );
        }
        afterViews();
    }

    private void injectExtras_() {
        // Only keys present in the bundle overwrite a field. A missing key leaves the field as it
        // was, and a key mapped to null sets the field to null.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(ORDER_CODE_EXTRA)) {
                orderCode = extras_.getString(ORDER_CODE_EXTRA);
            }
            if (extras_.containsKey(BILL_CODE_EXTRA)) {
                billCode = extras_.getString(BILL_CODE_EXTRA);
            }
            if (extras_.containsKey(PARENT_BILL_CODE_EXTRA)) {
                parentBillCode = extras_.getString(PARENT_BILL_CODE_EXTRA);
            }
            if (extras_.containsKey(PAGE_FROM_EXTRA)) {
                pageFrom = extras_.getString(PAGE_FROM_EXTRA);
            }
            if (extras_.containsKey(BILL_PRICE_EXTRA)) {
                billPrice = extras_.getString(BILL_PRICE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading the extras keeps the fields in line with the newest intent. The views are not
        // redrawn by this call.
        injectExtras_();
    }

    @Override
    protected void getPayResultFromServer() {
        // The call returns at once, and the base getPayResultFromServer runs on a
        // BackgroundExecutor worker. Any throwable it raises is passed to the default uncaught
        // exception handler instead of being dropped in the worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PayOrderActivity_.super.getPayResultFromServer();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cancelMerge() {
        // Same pattern as getPayResultFromServer: the base cancelMerge runs off the calling
        // thread, and failures go to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PayOrderActivity_.super.cancelMerge();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Collects string extras into an intent for this screen and remembers which fragment, if any,
     * should receive a result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<PayOrderActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PayOrderActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PayOrderActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), PayOrderActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses the launcher in this order: support fragment, then framework fragment, then
            // an Activity context. Any other context can only start the screen, so the requestCode
            // is dropped. For example, a builder made from an application context with requestCode
            // 5 ends in context.startActivity, and no result comes back.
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
         * Each setter stores its value under the matching key and returns the builder for
         * chaining. A null value becomes a null extra, which injectExtras_ then copies as null.
         */
        public PayOrderActivity_.IntentBuilder_ orderCode(String orderCode) {
            return super.extra(PayOrderActivity_.ORDER_CODE_EXTRA, orderCode);
        }

        public PayOrderActivity_.IntentBuilder_ billCode(String billCode) {
            return super.extra(PayOrderActivity_.BILL_CODE_EXTRA, billCode);
        }

        public PayOrderActivity_.IntentBuilder_ parentBillCode(String parentBillCode) {
            return super.extra(PayOrderActivity_.PARENT_BILL_CODE_EXTRA, parentBillCode);
        }

        public PayOrderActivity_.IntentBuilder_ pageFrom(String pageFrom) {
            return super.extra(PayOrderActivity_.PAGE_FROM_EXTRA, pageFrom);
        }

        public PayOrderActivity_.IntentBuilder_ billPrice(String billPrice) {
            return super.extra(PayOrderActivity_.BILL_PRICE_EXTRA, billPrice);
        }

    }

}
