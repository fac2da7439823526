/*
 * Prepares the payment-result screen. Before the base onCreate, it takes the application
 * singleton, copies nine string extras into the parent's fields and calls afterInject. Once the
 * result layout is set, it binds the views and wires both buttons before afterViews runs.
 * afterViews reads status and the codes, so the extras must be in place first, and the order of
 * steps in onCreate ensures this. Other screens pass these values through the nested builder,
 * whose setter keys are the ones injectExtras_ reads.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PaySuccessActivity_
    extends PaySuccessActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Keys for the nine extras. The builder setters write them and injectExtras_ reads them, so
     * both sides must use these constants.
     */
    public static final String BALANCE_EXTRA = "balance";
    public static final String BILL_CODE_EXTRA = "billCode";
    public static final String BILL_PRICE_EXTRA = "billPrice";
    public static final String ERROR_MSG_EXTRA = "error_msg";
    public static final String ORDER_CODE_EXTRA = "orderCode";
    public static final String PAGE_FROM_EXTRA = "pageFrom";
    public static final String PARENT_BILL_CODE_EXTRA = "parentBillCode";
    public static final String STATUS_EXTRA = "status";
    public static final String VOUCHER_CODE_EXTRA = "voucher_code";
    /**
     * Installed as the global notifier during init_, so that this activity's listener registers
     * here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store keyed by class. A class that was never stored reads back as null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_, where the listener is registered with the current
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so mApp is already set when afterInject registers the
        // activity with it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting the old notifier back keeps later registrations away from this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This call triggers onViewChanged through the notifier, which ends by calling afterViews.
        setContentView(R.layout.pay_result);
    }

    @Override
    public <T
        extends View> T internalFindViewById(int id) {
        // Returns null for ids missing from the layout, which is why the buttons are null-checked
        // before their listeners are set.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // The order is registration, then mApp, then extras, then afterInject. afterInject calls
        // mApp.registerActivity, so mApp must be assigned first.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after each content change rebinds every view field and reruns afterViews
        // against the new content.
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
     * Each entry point returns a builder tied either to an activity context or to a fragment that
     * will own any result.
     */
    public static PaySuccessActivity_.IntentBuilder_ intent(Context context) {
        return new PaySuccessActivity_.IntentBuilder_(context);
    }

    public static PaySuccessActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new PaySuccessActivity_.IntentBuilder_(supportFragment);
    }

    public static PaySuccessActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PaySuccessActivity_.IntentBuilder_(fragment);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T> T getBean(Class<T> beanClass) {
        // Unchecked cast: reading with a class other than the one used in putBean fails only where
        // the result is used.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is assigned even if it is null. Listeners are attached only to buttons that
        // exist, and afterViews runs last.
        rl = ((RelativeLayout) hasViews.internalFindViewById(R.id.submit_success_layout));
        btnOK = ((Button) hasViews.internalFindViewById(R.id.btnOK));
        btnReTry = ((Button) hasViews.internalFindViewById(R.id.btnReTry));
        tv_main = ((TextView) hasViews.internalFindViewById(R.id.tv_main));
        tv_line1 = ((TextView) hasViews.internalFindViewById(R.id.tv_line1));
        tv_line2 = ((TextView) hasViews.internalFindViewById(R.id.tv_line2));
        tv_line3 = ((TextView) hasViews.internalFindViewById(R.id.tv_line3));
        tv_dd_text = ((TextView) hasViews.internalFindViewById(R.id.tv_dd_text));
        if (btnOK!= null) {
            btnOK.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Clicks go to the parent's methods, which pick the next screen and finish
                    // this one.
                    btnOkClick();
                }

            }
            );
        }
        if (btnReTry!= null) {
            btnReTry.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    btnReTry();
                }

            }
            );
        }
        afterViews();
    }

    private void injectExtras_() {
        // An absent key leaves the field as it was, so pageFrom keeps its declared default when no
        // pageFrom extra is sent. A key that is present with a null value sets the field to null.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(STATUS_EXTRA)) {
                status = extras_.getString(STATUS_EXTRA);
            }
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
            if (extras_.containsKey(BALANCE_EXTRA)) {
                balance = extras_.getString(BALANCE_EXTRA);
            }
            if (extras_.containsKey(VOUCHER_CODE_EXTRA)) {
                voucher_code = extras_.getString(VOUCHER_CODE_EXTRA);
            }
            if (extras_.containsKey(ERROR_MSG_EXTRA)) {
                error_msg = extras_.getString(ERROR_MSG_EXTRA);
            }
            if (extras_.containsKey(BILL_PRICE_EXTRA)) {
                billPrice = extras_.getString(BILL_PRICE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only the fields are refreshed from the new intent. The screen text changes only when
        // afterViews runs again.
        injectExtras_();
    }

    /**
     * Puts string extras into an intent for this screen and tracks an owning fragment, if any.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<PaySuccessActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PaySuccessActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PaySuccessActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), PaySuccessActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch order is support fragment, then framework fragment, then Activity
            // context, and finally a plain startActivity for any other context, where the
            // requestCode has no effect. For example, a builder made from a fragment launches
            // through that fragment, so the result returns to that fragment's onActivityResult.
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
            // The starter keeps the launching context for follow-up calls after the launch.
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores its argument under the matching key and returns the builder. For
         * example, status("OK") leads afterViews to show the success lines.
         */
        public PaySuccessActivity_.IntentBuilder_ status(String status) {
            return super.extra(PaySuccessActivity_.STATUS_EXTRA, status);
        }

        public PaySuccessActivity_.IntentBuilder_ orderCode(String orderCode) {
            return super.extra(PaySuccessActivity_.ORDER_CODE_EXTRA, orderCode);
        }

        public PaySuccessActivity_.IntentBuilder_ billCode(String billCode) {
            return super.extra(PaySuccessActivity_.BILL_CODE_EXTRA, billCode);
        }

        public PaySuccessActivity_.IntentBuilder_ parentBillCode(String parentBillCode) {
            return super.extra(PaySuccessActivity_.PARENT_BILL_CODE_EXTRA, parentBillCode);
        }

        public PaySuccessActivity_.IntentBuilder_ pageFrom(String pageFrom) {
            return super.extra(PaySuccessActivity_.PAGE_FROM_EXTRA, pageFrom);
        }

        public PaySuccessActivity_.IntentBuilder_ balance(String balance) {
            return super.extra(PaySuccessActivity_.BALANCE_EXTRA, balance);
        }

        public PaySuccessActivity_.IntentBuilder_ voucher_code(String voucher_code) {
            return super.extra(PaySuccessActivity_.VOUCHER_CODE_EXTRA, voucher_code);
        }

        public PaySuccessActivity_.IntentBuilder_ error_msg(String error_msg) {
            return super.extra(PaySuccessActivity_.ERROR_MSG_EXTRA, error_msg);
        }

        /**
         * billPrice is carried through so that the retry button can pass it back to the pay-order
         * screen.
         */
        public PaySuccessActivity_.IntentBuilder_ billPrice(String billPrice) {
            return super.extra(PaySuccessActivity_.BILL_PRICE_EXTRA, billPrice);
        }

    }

}
