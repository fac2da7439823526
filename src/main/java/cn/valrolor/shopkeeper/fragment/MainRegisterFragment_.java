/*
 * Extends MainRegisterFragment with dependency setup, view binding, widget listeners and thread
 * dispatch for the registration screen. onCreate fills the preference, application, web client,
 * device and database fields through init_ before the parent's onCreate runs. onCreateView
 * inflates fragment_main_register when the parent supplies no view, and onViewCreated then fires
 * onViewChanged, which looks up the widgets, attaches listeners that forward to the parent's
 * handlers and finally calls afterViews. The overridden UI methods are reposted to the UI thread,
 * while the validation-code, registration and countdown methods run on BackgroundExecutor, so the
 * parent's network work can call UI methods from a background thread.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.DeviceInformation_;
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
import org.json.JSONArray;

/**
 * Implements HasViews so onViewChanged can look up widgets through internalFindViewById, and
 * BeanHolder so a per-fragment map of objects keyed by class is available.
 */
public final class MainRegisterFragment_
    extends MainRegisterFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-fragment notifier: init_ registers this fragment on it, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Backs getBean and putBean with one value per class key; a second put for the same class
     * replaces the first, and getBean returns null for a key never put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is static, so this fragment's own notifier is swapped in while
        // init_ registers the listener, and the previous one is restored afterward; without the
        // swap the registration would land on whatever notifier happened to be current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the fields are already set when the parent's onCreate
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why each binding
        // below is null-checked before a listener is attached.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's view wins; the layout is inflated only when it returns null, with
        // attachToRoot false because the fragment's container attaches the returned view itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main_register, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every widget reference along with the view hierarchy so the fragment does not keep
        // a destroyed view alive; onViewChanged rebinds them when a new view is created.
        contentView_ = null;
        mContactSalesView = null;
        mAccountIDViewGroup = null;
        mAccountIDDividerView = null;
        mAccountIDView = null;
        mTelView = null;
        mActivationCodeView = null;
        mGetCodeView = null;
        mRegView = null;
        mDiscoverView = null;
        mCheckBoxPrivacyPolicy = null;
        mPrivacyPolicy = null;
        mVersionInfo = null;
    }

    /**
     * Preferences are built fresh for this fragment from the host activity, while the application
     * and helpers come from shared getInstance calls; getActivity is non-null here because the
     * fragment is attached before onCreate.
     */
    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(getActivity());
        mAppPref = new AppPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(getActivity());
        mDeviceInformation = DeviceInformation_.getInstance_(getActivity());
        mSQLiteHelper = SQLiteHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the parent's onViewCreated, so binding happens once the
        // view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Returns a builder whose build() yields this subclass, so listeners and thread dispatch are
     * in place, carrying whatever arguments were set on the builder.
     */
    public static MainRegisterFragment_.FragmentBuilder_ builder() {
        return new MainRegisterFragment_.FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return ((T) beans_.get(key));
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the layout lacks the id; the casts assume the layout declares
        // these widget types.
        mContactSalesView = ((TextView) hasViews.internalFindViewById(R.id.textview_contact_sales));
        mAccountIDViewGroup = ((ViewGroup) hasViews.internalFindViewById(R.id.viewgroup_account_id));
        mAccountIDDividerView = hasViews.internalFindViewById(R.id.divider_account_id);
        mAccountIDView = ((EditText) hasViews.internalFindViewById(R.id.edittext_acount_id));
        mTelView = ((EditText) hasViews.internalFindViewById(R.id.edittext_tel));
        mActivationCodeView = ((EditText) hasViews.internalFindViewById(R.id.edittext_activation_code));
        mGetCodeView = ((Button) hasViews.internalFindViewById(R.id.button_get_validation_code));
        mRegView = ((Button) hasViews.internalFindViewById(R.id.button_ok));
        mDiscoverView = ((TextView) hasViews.internalFindViewById(R.id.discover));
        mCheckBoxPrivacyPolicy = ((CheckBox) hasViews.internalFindViewById(R.id.checkbox_privacy_policy));
        mPrivacyPolicy = ((TextView) hasViews.internalFindViewById(R.id.privacy_policy));
        mVersionInfo = ((TextView) hasViews.internalFindViewById(R.id.version_info));
        {
            // Click listeners forward to the parent's handlers, each attached only when its view
            // was found.
            if (mDiscoverView!= null) {
                mDiscoverView.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainRegisterFragment_.this.toDiscover();
                    }

                });
            }
        }
        {
            if (mGetCodeView!= null) {
                mGetCodeView.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainRegisterFragment_.this.onGetValidationCodeClicked(view);
                    }

                });
            }
        }
        {
            if (mRegView!= null) {
                mRegView.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainRegisterFragment_.this.onOKButtonClicked(view);
                    }

                });
            }
        }
        {
            if (mPrivacyPolicy!= null) {
                mPrivacyPolicy.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainRegisterFragment_.this.privacyPolicy();
                    }

                });
            }
        }
        {
            // Both the account ID and phone fields call getAPIAddress on focus gain and on focus
            // loss, passing the view that changed and hasFocus so the parent can tell them apart.
            if (mAccountIDView!= null) {
                mAccountIDView.setOnFocusChangeListener(new View.OnFocusChangeListener() {


                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        MainRegisterFragment_.this.getAPIAddress(view, hasFocus);
                    }

                });
            }
        }
        {
            if (mTelView!= null) {
                mTelView.setOnFocusChangeListener(new View.OnFocusChangeListener() {


                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        MainRegisterFragment_.this.getAPIAddress(view, hasFocus);
                    }

                });
            }
        }
        {
            // The activation code field is fetched again as a TextView for its watcher; after each
            // edit setRegButtonState receives the whole resulting text.
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.edittext_activation_code));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                        MainRegisterFragment_.this.setRegButtonState(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                });
            }
        }
        {
            // Phone edits drive setGetCodeButtonState in the same way.
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.edittext_tel));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                        MainRegisterFragment_.this.setGetCodeButtonState(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                });
            }
        }
        // Called last so afterViews sees all widgets bound and all listeners attached.
        afterViews();
    }

    @Override
    protected void showPrivatePolicy() {
        // Posted to the UI thread with no delay so the background tasks below may call it; the
        // parent's version runs inside the Runnable.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainRegisterFragment_.super.showPrivatePolicy();
            }

        }
        , 0);
    }

    @Override
    protected void wrongAccountID() {
        // Same UI-thread dispatch as showPrivatePolicy.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainRegisterFragment_.super.wrongAccountID();
            }

        }
        , 0);
    }

    @Override
    protected void showShopList(final View v, final JSONArray json) {
        // v and json are captured as finals and handed unchanged to the parent's method on the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainRegisterFragment_.super.showShopList(v, json);
            }

        }
        , 0);
    }

    @Override
    protected void setActivationCode(final String code) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainRegisterFragment_.super.setActivationCode(code);
            }

        }
        , 0);
    }

    @Override
    protected void setGetCodeCountDownText(final int sec) {
        // The seconds value is captured when called, so each posted update shows the number passed
        // at that moment.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainRegisterFragment_.super.setGetCodeCountDownText(sec);
            }

        }
        , 0);
    }

    @Override
    protected void requestPermissions() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainRegisterFragment_.super.requestPermissions();
            }

        }
        , 0);
    }

    @Override
    protected void getValidationCodeProgress(final View v, final String shopId) {
        // Runs the parent's network work on a BackgroundExecutor thread and returns immediately;
        // any throwable is passed to the default uncaught exception handler, since nothing on the
        // caller's thread can catch it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainRegisterFragment_.super.getValidationCodeProgress(v, shopId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void registerShopProgress(final View v) {
        // Same background dispatch and exception handling as getValidationCodeProgress.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainRegisterFragment_.super.registerShopProgress(v);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void countDown() {
        // Unlike the other tasks it carries the id countDown, which BackgroundExecutor can use to
        // cancel tasks by id.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("countDown", 0, "") {


            @Override
            public void execute() {
                try {
                    MainRegisterFragment_.super.countDown();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MainRegisterFragment>
    {


        @Override
        public MainRegisterFragment build() {
            // Arguments collected on the builder become the fragment's arguments before it is
            // returned.
            MainRegisterFragment_ fragment_ = new MainRegisterFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
