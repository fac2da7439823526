/*
 * Adds the lifecycle wiring that MainFragment relies on. onCreate fills the preference,
 * application, database and web-client fields. onCreateView keeps the root view, and onViewCreated
 * leads to onViewChanged, which binds each widget field, attaches the menu click handlers and
 * finally calls afterViews. The load methods are moved onto the BackgroundExecutor, and the setup
 * methods are posted to the main thread, so loading runs off the UI thread while widget updates
 * happen on it. onDestroyView clears each view reference bound in onViewChanged, and instances
 * come from builder(), which attaches the argument bundle.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainFragment_ extends MainFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Root view kept from onCreateView; internalFindViewById searches only inside it and returns
     * null while it is unset, that is before onCreateView or after onDestroyView.
     */
    private View contentView_;
    /**
     * Per-instance notifier; onCreate installs it as the current static notifier so the listener
     * registered during init_ attaches here and not to another component's notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backing store for getBean and putBean, keyed by class; a second putBean with the same key
     * replaces the earlier value.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swap in this fragment's notifier before init_ registers the listener, and restore the
        // previous one afterwards so an enclosing component's notifier is not left replaced.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the injected fields are already set when the
        // parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The returned builder collects arguments, and its build() yields a MainFragment_ instance.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: the caller's target type must match the view behind the id, or a
        // ClassCastException surfaces at the assignment.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass takes precedence; fragment_main is inflated only when
        // it returns null, with attachToRoot false because the fragment manager adds the view to
        // the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the root and all the bound widgets lets the old hierarchy be collected while
        // the fragment instance lives on; the next onViewChanged binds them again.
        super.onDestroyView();
        contentView_ = null;
        mShopNameView = null;
        mShopInfoView = null;
        mInfoLinkView = null;
        mInfoLinkTextView = null;
        mBillCountTextView = null;
        mCountTextView = null;
        mContractView = null;
        mContractCountTextView = null;
        mMonthReportCountTextView = null;
        mTopBarView = null;
        mMenuGridView = null;
        mShopUser = null;
        mSwitchLoginCount = null;
        mTitleImage = null;
    }

    private void init_(Bundle savedInstanceState) {
        // The preference wrappers are built from the host activity, so they depend on onCreate
        // being called while the fragment is attached.
        mInterfacePref = new InterfacePref_(getActivity());
        mSettingPref = new SettingPref_(getActivity());
        mAppPref = new AppPref_(getActivity());
        // Registers with whichever notifier onCreate installed, which is onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mSQLiteHelper = SQLiteHelper_.getInstance_(getActivity());
        mWebClientHelper = WebClientHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment only after the superclass has handled the new view,
        // and that is when the widget fields get bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> key) {
        // Returns null for a class that was never stored.
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the id is absent from the inflated layout; fields are
        // assigned as they are, while the click handlers below are attached only to views that
        // were found.
        mShopNameView = (TextView) hasViews.internalFindViewById(R.id.shop_name);
        mShopInfoView = (TextView) hasViews.internalFindViewById(R.id.shop_info);
        mInfoLinkView = (ViewGroup) hasViews.internalFindViewById(R.id.main_menu_info_link);
        mInfoLinkTextView = (TextView) hasViews.internalFindViewById(R.id.main_menu_text_info_link);
        mBillCountTextView = (TextView) hasViews.internalFindViewById(R.id.bill_count_text_view);
        mCountTextView = (TextView) hasViews.internalFindViewById(R.id.count_text_view);
        mContractView = hasViews.internalFindViewById(R.id.main_menu_contracts);
        mContractCountTextView = (TextView) hasViews.internalFindViewById(R.id.contracts_count_text_view);
        mMonthReportCountTextView = (TextView) hasViews.internalFindViewById(R.id.month_report_count_text_view);
        mTopBarView = hasViews.internalFindViewById(R.id.top_bar_view);
        mMenuGridView = hasViews.internalFindViewById(R.id.main_menu_grid_view);
        mShopUser = (TextView) hasViews.internalFindViewById(R.id.shop_user);
        mSwitchLoginCount = (TextView) hasViews.internalFindViewById(R.id.switch_login_count);
        mTitleImage = (ImageView) hasViews.internalFindViewById(R.id.title_image);
        // These menu views are needed only to receive click handlers, so they stay local and are
        // not cleared in onDestroyView.
        View view_main_menu_order = hasViews.internalFindViewById(R.id.main_menu_order);
        View view_main_menu_month_report = hasViews.internalFindViewById(R.id.main_menu_month_report);
        View button_main_menu_bulletin = hasViews.internalFindViewById(R.id.main_menu_bulletin);
        View button_main_menu_setting = hasViews.internalFindViewById(R.id.main_menu_setting);
        View button_main_menu_complaints_suggestions = hasViews.internalFindViewById(R.id.main_menu_complaints_suggestions);
        View button_main_menu_stock = hasViews.internalFindViewById(R.id.main_menu_stock);
        View button_main_menu_shop_web = hasViews.internalFindViewById(R.id.main_menu_shop_web);
        View button_main_menu_discover = hasViews.internalFindViewById(R.id.main_menu_discover);
        View switch_login_layout = hasViews.internalFindViewById(R.id.switch_login_layout);
        // Each handler just delegates to a MainFragment method; a view missing from the layout
        // simply gets no handler.
        if (switch_login_layout != null) {
            switch_login_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchAccount();
                }
            });
        }
        if (view_main_menu_order != null) {
            view_main_menu_order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toOrderMenu();
                }
            });
        }
        if (view_main_menu_month_report != null) {
            view_main_menu_month_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toMonthReportMenu();
                }
            });
        }
        if (button_main_menu_bulletin != null) {
            button_main_menu_bulletin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toBulletin();
                }
            });
        }
        if (button_main_menu_setting != null) {
            button_main_menu_setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toSetting();
                }
            });
        }
        if (button_main_menu_complaints_suggestions != null) {
            button_main_menu_complaints_suggestions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toQuestions();
                }
            });
        }
        if (mContractView != null) {
            mContractView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toContracts();
                }
            });
        }
        if (button_main_menu_stock != null) {
            button_main_menu_stock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toStock();
                }
            });
        }
        if (button_main_menu_shop_web != null) {
            button_main_menu_shop_web.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toShopWeb();
                }
            });
        }
        if (button_main_menu_discover != null) {
            button_main_menu_discover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toDiscover();
                }
            });
        }
        // afterViews comes last, once all fields and listeners are in place.
        afterViews();
    }

    @Override
    protected void setupBillCount(final int count) {
        // Posted to the main thread with no delay, so the superclass body runs there even when
        // called from a background load; this call returns before the widget is updated.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainFragment_.super.setupBillCount(count);
            }
        }, 0L);
    }

    @Override
    protected void setupQACount(final int count) {
        // Same main-thread posting as setupBillCount.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainFragment_.super.setupQACount(count);
            }
        }, 0L);
    }

    @Override
    protected void setupContractCount(final int count) {
        // Same main-thread posting as setupBillCount.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainFragment_.super.setupContractCount(count);
            }
        }, 0L);
    }

    @Override
    protected void setupMonthReportConfirmedCount(final int count) {
        // Same main-thread posting as setupBillCount.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainFragment_.super.setupMonthReportConfirmedCount(count);
            }
        }, 0L);
    }

    @Override
    protected void setupTopbar() {
        // Top bar changes are likewise posted to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MainFragment_.super.setupTopbar();
            }
        }, 0L);
    }

    @Override
    protected void checkPermission() {
        // Unlike the setup methods, this runs synchronously when already on the main thread and
        // posts only when called from another thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            MainFragment_.super.checkPermission();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MainFragment_.super.checkPermission();
                }
            }, 0L);
        }
    }

    @Override
    protected void loadShopInfo() {
        // Runs the superclass body on the BackgroundExecutor, so the caller returns at once; any
        // Throwable is handed to the default uncaught exception handler instead of disappearing
        // inside the worker.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainFragment_.super.loadShopInfo();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void loadBillCount() {
        // Same background dispatch and error routing as loadShopInfo.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainFragment_.super.loadBillCount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void loadQACount() {
        // Same background dispatch and error routing as loadShopInfo.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainFragment_.super.loadQACount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void loadContractCount() {
        // Same background dispatch and error routing as loadShopInfo.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainFragment_.super.loadContractCount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void loadMonthReportConfirmedCount() {
        // Same background dispatch and error routing as loadShopInfo.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainFragment_.super.loadMonthReportConfirmedCount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, MainFragment> {


        @Override
        public MainFragment build() {
            // Builds MainFragment_ and not the base class, so the wiring above is present; args is
            // the bundle gathered by the builder.
            MainFragment_ fragment_ = new MainFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
