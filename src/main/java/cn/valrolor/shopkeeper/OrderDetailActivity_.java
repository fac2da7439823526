/*
 * Opens the order detail screen by extending OrderDetailActivity and filling in what it needs
 * through the AndroidAnnotations runtime: preferences, helpers, intent extras, bound views and
 * click listeners, in that order. During onCreate the class temporarily installs its own
 * view-change notifier, so its registration as a listener reaches that notifier. Each later
 * setContentView fires onViewChanged, which binds the views and ends with afterViews. Overridden
 * helper methods move the parent's work to the UI thread or a background thread. The nested
 * IntentBuilder_ writes extras under the same keys that injectExtras_ reads back.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.LimitTimeUtils_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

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

public final class OrderDetailActivity_
    extends OrderDetailActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * These keys are the only link between IntentBuilder_ writing extras and injectExtras_ reading
     * them, so the two sides must use the same constant.
     */
    public final static String EXTRA_ORDER_CODE_EXTRA = "extraOrderCode";
    public final static String JSON_CAMPAING_STR_EXTRA = "jsonCampaingStr";
    public final static String BILL_COUNT_EXTRA = "billCount";
    /**
     * Receives listener registrations made while onCreate runs, and tells them when a content view
     * is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Type-keyed store behind getBean and putBean; each class maps to at most one bean.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object> ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this activity's notifier the current one and returns the previous
        // one, so the registration inside init_ lands here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs before the parent's onCreate, so the injected fields and extras are already
        // set when the parent code runs.
        super.onCreate(savedInstanceState);
        // The previous notifier is restored before setContentView, so registrations by other
        // components are not captured by this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_now_order);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Bound views are looked up through the activity's own hierarchy; an id missing from the
        // layout yields null.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mAppPref = new AppPref_(this);
        mSettingPref = new SettingPref_(this);
        mInterfacePref = new InterfacePref_(this);
        // This registers with onViewChangedNotifier_, because onCreate made it the current
        // notifier just before init_ ran.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mLimitTimeUtils = LimitTimeUtils_.getInstance_(this);
        mNewOrderIndex = NewOrderIndex_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        // Extras are read last, after every helper field has been assigned.
        injectExtras_();
    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies after the parent call, so onViewChanged always
        // sees the newly inflated views.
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

    /**
     * Each factory returns a builder that targets this subclass; extras are chained on, and start
     * or startForResult launches it.
     */
    public static OrderDetailActivity_ .IntentBuilder_ intent(Context context) {
        return new OrderDetailActivity_ .IntentBuilder_(context);
    }

    public static OrderDetailActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new OrderDetailActivity_ .IntentBuilder_(fragment);
    }

    public static OrderDetailActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new OrderDetailActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public<T >
        T getBean(Class<T> beanClass) {
        // Returns null for a class that was never stored, because HashMap.get does so.
        return((T) beans_.get(beanClass));
    }

    @Override
    public<T >
        void putBean(Class<T> beanClass, T bean) {
        // A second put for the same class replaces the earlier bean.
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are cast straight to their widget types, so a layout id that points at another
        // widget type fails here with ClassCastException.
        mMemoExtLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.layout_order_memo_ext));
        mAmountLayoutView = hasViews.internalFindViewById(R.id.amount_view_layout);
        mAmountTextView = ((TextView) hasViews.internalFindViewById(R.id.amount_view));
        mAddOrderFlgTextView = ((TextView) hasViews.internalFindViewById(R.id.now_order_add_order_flg));
        mStateTextView = ((TextView) hasViews.internalFindViewById(R.id.now_order_state));
        mCodeTextView = ((TextView) hasViews.internalFindViewById(R.id.now_order_code));
        mChangeOrderButton = ((Button) hasViews.internalFindViewById(R.id.order_change_button));
        mPayOrderButton = ((Button) hasViews.internalFindViewById(R.id.order_pay_button));
        mFullListView = ((FullHeightListView) hasViews.internalFindViewById(R.id.fullheight_listview));
        linearlayout_images = ((LinearLayout) hasViews.internalFindViewById(R.id.linearlayout_images));
        rl_campaigns = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_campaigns));
        tv_campaigns = ((TextView) hasViews.internalFindViewById(R.id.tv_campaigns));
        expect_date = ((TextView) hasViews.internalFindViewById(R.id.expect_date));
        memo = ((TextView) hasViews.internalFindViewById(R.id.memo));
        now_order_expect_date = ((TextView) hasViews.internalFindViewById(R.id.now_order_expect_date));
        activities_brief = ((TextView) hasViews.internalFindViewById(R.id.now_order_activities_brief));
        express_price_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.express_price_layout));
        express_price_view = ((TextView) hasViews.internalFindViewById(R.id.express_price_view));
        ht_qty_view = ((TextView) hasViews.internalFindViewById(R.id.ht_qty_view));
        add_order_price_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.add_order_price_layout));
        add_order_price_view = ((TextView) hasViews.internalFindViewById(R.id.add_order_price_view));
        // These two views are kept only as locals, because they are needed just to attach click
        // handlers.
        View view_view_bills = hasViews.internalFindViewById(R.id.textview_order_bills);
        View view_view_activiies = hasViews.internalFindViewById(R.id.now_order_view_activities);
        // Each listener is attached only when its view exists, so a layout without that id skips
        // the handler without failing.
        if (rl_campaigns!= null) {
            rl_campaigns.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    rl_campaigns();
                }

            }
            );
        }
        if (view_view_bills!= null) {
            view_view_bills.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openOrderBills();
                }

            }
            );
        }
        if (mPayOrderButton!= null) {
            mPayOrderButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    payOrder();
                }
            }
            );
        }
        if (mChangeOrderButton!= null) {
            mChangeOrderButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    changeOrder();
                }
            }
            );
        }
        if (view_view_activiies!= null) {
            view_view_activiies.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    showOrderActivities();
                }
            }
            );
        }
        // afterViews runs last, after every field is bound and every listener is attached.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // With no extras bundle, all three fields keep whatever values they already hold.
        if (extras_!= null) {
            if (extras_.containsKey(EXTRA_ORDER_CODE_EXTRA)) {
                extraOrderCode = extras_.getString(EXTRA_ORDER_CODE_EXTRA);
            }
            if (extras_.containsKey(JSON_CAMPAING_STR_EXTRA)) {
                jsonCampaingStr = extras_.getString(JSON_CAMPAING_STR_EXTRA);
            }
            if (extras_.containsKey(BILL_COUNT_EXTRA)) {
                // billCount changes only when the key is present, so an absent count leaves the
                // previous value in place.
                billCount = extras_.getInt(BILL_COUNT_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Extras are injected again so the fields follow the new intent; keys missing from it
        // leave the old values unchanged.
        injectExtras_();
    }

    @Override
    protected void openEditOrder() {
        // Posts the parent's openEditOrder to the UI thread with no delay, so it can be called
        // from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OrderDetailActivity_ .super.openEditOrder();
            }
        }
        , 0);
    }

    @Override
    protected void getImageCachePath(final String imageUrl, final String titles) {
        // The parent's image-cache lookup runs on a background thread; the caller returns at once
        // and receives no result.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    OrderDetailActivity_ .super.getImageCachePath(imageUrl, titles);
                } catch (Throwable e) {
                    // Errors are passed to the default uncaught-exception handler from the worker
                    // thread, not thrown back to the caller.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void dailyOrderCheck(final Runnable runIfSucceed) {
        // The parent's check runs in the background; runIfSucceed is handed on as-is, and this
        // wrapper does not choose the thread it later runs on.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    OrderDetailActivity_ .super.dailyOrderCheck(runIfSucceed);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void getOrderActivities() {
        // Fetches the order activities off the UI thread, with the same error forwarding as the
        // other background wrappers.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    OrderDetailActivity_ .super.getOrderActivities();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Holds at most one fragment, set by the constructor used, so startForResult can deliver the
     * result to that fragment and not to its host activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<OrderDetailActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OrderDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the builder's context; startForResult uses it when
            // no fragment is held.
            super(fragment.getActivity(), OrderDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OrderDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @SuppressWarnings({
            "unchecked"
        })
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of choice: support fragment, then platform fragment, then an Activity context;
            // the first one available receives the result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive results, so it starts
                        // the screen normally and requestCode is not used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ extraOrderCode(String extraOrderCode) {
            // Stored under the same key that injectExtras_ reads into extraOrderCode.
            return super.extra(EXTRA_ORDER_CODE_EXTRA, extraOrderCode);
        }

        public IntentBuilder_ jsonCampaingStr(String jsonCampaingStr) {
            return super.extra(JSON_CAMPAING_STR_EXTRA, jsonCampaingStr);
        }

        public IntentBuilder_ billCount(int billCount) {
            // Stored as an int, matching the getInt read in injectExtras_.
            return super.extra(BILL_COUNT_EXTRA, billCount);
        }

    }

}
