/*
 * Subclass of EditOrderFragment that wires the order-editing screen into the fragment lifecycle.
 * onCreate installs this instance's view-change notifier around init_, which builds preferences,
 * reads the four fragment arguments and fetches the shared helpers. onCreateView falls back to
 * inflating R.layout.fragment_order, and onViewCreated fires onViewChanged, which binds every
 * widget, attaches click handlers and then calls afterViews; onDestroyView clears those references
 * again. The overridden campaign and rule methods move work between threads: UI updates are posted
 * to the main thread, while getCampaigns and checkOrderRules run on a background executor.
 * FragmentBuilder_ packs arguments under the same keys that injectFragmentArguments_ reads back.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.adapter.SearchNewOrderAdapter_;
import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.MySearchView;
import cn.valrolor.shopkeeper.view.SoftKeyboard;
import cn.valrolor.shopkeeper.view.Topbar;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditOrderFragment_
    extends EditOrderFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bundle keys shared by FragmentBuilder_, which writes them, and injectFragmentArguments_,
     * which reads them; if one side's key changes, the matching field silently keeps its default.
     */
    public final static String EXTRA_ORDER_CODE_ARG = "extraOrderCode";
    public final static String EXTRA_ADD_ORDER_FLG_ARG = "extraAddOrderFlg";
    public final static String IS_MUST_SYNC_ARG = "isMustSync";
    public final static String SHOW_CAMS_ON_NEW_ORDER_ARG = "showCamsOnNewOrder";
    /**
     * Collects the listener registered during init_ and is fired from onViewCreated, so widget
     * binding happens only once the view hierarchy exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Beans stored per class through putBean; getBean returns null for a class that was never
     * stored.
     */
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so that the registration inside init_ lands on
        // onViewChangedNotifier_; the previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so preferences, arguments and helpers are already set when
        // the superclass's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no root, so every lookup returns
        // null and the null checks in onViewChanged skip listener setup.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass takes precedence; only a null result inflates the
        // layout, with attachToRoot false so the fragment manager adds it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_order, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every view reference lets the old hierarchy be collected while the fragment
        // instance lives on; onViewChanged reassigns them when a new view is created.
        contentView_ = null;
        mViewPager = null;
        mImageView = null;
        mMaterialsSearchTextView = null;
        mPendingSubmissionTextView = null;
        mTopbar = null;
        mMySearchView = null;
        mSearchListView = null;
        mOrderLayout = null;
        mSearchLayout = null;
        mSoftKeyboard = null;
        mNumTextView = null;
        mAmountLayoutView = null;
        mAmountTextView = null;
        tv_campaigns = null;
        rl_campaigns = null;
        selected_button = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Preference wrappers are built from getActivity(), so this must run while the fragment is
        // attached to an activity.
        mAppPref = new AppPref_(getActivity());
        mSettingPref = new SettingPref_(getActivity());
        // Registers on whichever notifier onCreate installed, which is this instance's
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        mApp = MainApplication_.getInstance();
        mOrderIndex = NewOrderIndex_.getInstance_(getActivity());
        mSQLiteHelper = SQLiteHelper_.getInstance_(getActivity());
        // The adapter receives this fragment as its second argument.
        mSearchNewOrderAdapter = SearchNewOrderAdapter_.getInstance_(getActivity(), this);
        mWebClientHelper = WebClientHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies after the superclass has handled the view, which triggers onViewChanged with
        // this fragment as the HasViews source.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EditOrderFragment_.FragmentBuilder_ builder() {
        return new EditOrderFragment_.FragmentBuilder_();
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public <T> T getBean(Class<T> beanClazz) {
        return ((T) beans_.get(beanClazz));
    }

    @Override
    public <T> void putBean(Class<T> beanClazz, T bean) {
        beans_.put(beanClazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the widget type declared in the layout; an id absent from the layout
        // leaves its field null.
        mViewPager = ((ViewPager) hasViews.internalFindViewById(R.id.viewpager));
        mImageView = ((ImageView) hasViews.internalFindViewById(R.id.cursor));
        mMaterialsSearchTextView = ((TextView) hasViews.internalFindViewById(R.id.materials_search_text));
        mPendingSubmissionTextView = ((TextView) hasViews.internalFindViewById(R.id.pending_submission_text));
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mMySearchView = ((MySearchView) hasViews.internalFindViewById(R.id.search));
        mSearchListView = ((ListView) hasViews.internalFindViewById(R.id.search_list));
        mOrderLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.order_layout));
        mSearchLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.search_layout));
        mSoftKeyboard = ((SoftKeyboard) hasViews.internalFindViewById(R.id.softkeyboard));
        mNumTextView = ((TextView) hasViews.internalFindViewById(R.id.num_view));
        mAmountLayoutView = hasViews.internalFindViewById(R.id.amount_view_layout);
        mAmountTextView = ((TextView) hasViews.internalFindViewById(R.id.amount_view));
        tv_campaigns = ((TextView) hasViews.internalFindViewById(R.id.tv_campaigns));
        rl_campaigns = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_campaigns));
        selected_button = ((Button) hasViews.internalFindViewById(R.id.selected_button));
        // Kept only locally: it needs no field, just a click handler that, like selected_button's,
        // calls selected().
        View view_image = hasViews.internalFindViewById(R.id.image);
        // Click handlers are attached only to views that were found, so a layout without one of
        // these ids does not throw here.
        if (rl_campaigns!= null) {
            rl_campaigns.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    rlClick();
                }

            }
            );
        }
        if (selected_button!= null) {
            selected_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    selected();
                }

            }
            );
        }
        if (view_image!= null) {
            view_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    selected();
                }

            }
            );
        }
        // Called last, so afterViews sees every field bound and every listener attached.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no arguments, or with a key missing, the matching field keeps its initial value.
        if (args_!= null) {
            if (args_.containsKey(EXTRA_ORDER_CODE_ARG)) {
                extraOrderCode = args_.getString(EXTRA_ORDER_CODE_ARG);
            }
            if (args_.containsKey(EXTRA_ADD_ORDER_FLG_ARG)) {
                // The builder stores this boxed Boolean with putSerializable, so it is read back
                // the same way; a null put under the key still passes containsKey and sets the
                // field to null.
                extraAddOrderFlg = ((Boolean) args_.getSerializable(EXTRA_ADD_ORDER_FLG_ARG));
            }
            if (args_.containsKey(IS_MUST_SYNC_ARG)) {
                isMustSync = args_.getBoolean(IS_MUST_SYNC_ARG);
            }
            if (args_.containsKey(SHOW_CAMS_ON_NEW_ORDER_ARG)) {
                showCamsOnNewOrder = args_.getBoolean(SHOW_CAMS_ON_NEW_ORDER_ARG);
            }
        }
    }

    @Override
    protected void hideCampaigns() {
        // Posts the superclass call to the main thread with zero delay, so it can be invoked from
        // any thread, including the background tasks below.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditOrderFragment_.super.hideCampaigns();
            }

        }
        , 0);
    }

    @Override
    protected void show(final String campaignsInfo) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditOrderFragment_.super.show(campaignsInfo);
            }

        }
        , 0);
    }

    @Override
    protected void showCampaignsAlert(final String campaignsInfo) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditOrderFragment_.super.showCampaignsAlert(campaignsInfo);
            }

        }
        , 0);
    }

    @Override
    protected void getCampaigns() {
        // The superclass body runs on a background executor and this call returns at once; any
        // Throwable it raises is handed to the thread's default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    EditOrderFragment_.super.getCampaigns();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void checkOrderRules(final String orderCode) {
        // orderCode is captured as a final parameter so the deferred task sees the value passed at
        // call time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    EditOrderFragment_.super.checkOrderRules(orderCode);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EditOrderFragment_.FragmentBuilder_, EditOrderFragment>
    {


        @Override
        public EditOrderFragment build() {
            // Builds the subclass, not the base class, so onCreate's injection and view binding
            // take place; arguments set afterwards on the builder do not reach an already built
            // fragment.
            EditOrderFragment_ fragment_ = new EditOrderFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter writes one key into the builder's shared args Bundle and returns the builder
         * for chaining; calling a setter twice keeps the last value.
         */
        public EditOrderFragment_.FragmentBuilder_ extraOrderCode(String extraOrderCode) {
            args.putString(EXTRA_ORDER_CODE_ARG, extraOrderCode);
            return this;
        }

        public EditOrderFragment_.FragmentBuilder_ extraAddOrderFlg(Boolean extraAddOrderFlg) {
            args.putSerializable(EXTRA_ADD_ORDER_FLG_ARG, extraAddOrderFlg);
            return this;
        }

        public EditOrderFragment_.FragmentBuilder_ isMustSync(boolean isMustSync) {
            args.putBoolean(IS_MUST_SYNC_ARG, isMustSync);
            return this;
        }

        public EditOrderFragment_.FragmentBuilder_ showCamsOnNewOrder(boolean showCamsOnNewOrder) {
            args.putBoolean(SHOW_CAMS_ON_NEW_ORDER_ARG, showCamsOnNewOrder);
            return this;
        }

    }

}
