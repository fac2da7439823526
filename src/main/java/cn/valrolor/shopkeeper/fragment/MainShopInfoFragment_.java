/*
 * Extends MainShopInfoFragment with dependency setup, view binding and thread dispatch for the
 * shop info screen. onCreate fills the preference, application, web client and device fields
 * through init_ before the parent's onCreate runs. onCreateView inflates fragment_main_shop_info
 * when the parent supplies no view, and onViewCreated fires onViewChanged, which binds the three
 * text fields, attaches the OK click handler and calls afterViews. loadShopInfo is moved to a
 * background thread and loadedShopInfo back to the UI thread, so the network call stays off the UI
 * thread while the fields are filled on it.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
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

public final class MainShopInfoFragment_
    extends MainShopInfoFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Backs getBean and putBean; one value per class key, and an absent key yields null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration in init_ land on it; the
        // previous notifier is restored once the parent's onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Yields null before onCreateView and after onDestroyView; the button lookup is
        // null-checked and loadedShopInfo checks the fields before writing to them.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main_shop_info, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the fields cleared, a load that finishes after the view is gone skips setting text
        // and only hides the indicator.
        contentView_ = null;
        mNameView = null;
        mAddressView = null;
        mTelView = null;
    }

    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(getActivity());
        mAppPref = new AppPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(getActivity());
        mDeviceInformation = DeviceInformation_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MainShopInfoFragment_.FragmentBuilder_ builder() {
        return new MainShopInfoFragment_.FragmentBuilder_();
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
        mNameView = ((EditText) hasViews.internalFindViewById(R.id.edittext_name));
        mAddressView = ((EditText) hasViews.internalFindViewById(R.id.edittext_address));
        mTelView = ((EditText) hasViews.internalFindViewById(R.id.edittext_tel));
        {
            // The OK button is not kept in a field, since only its listener is needed.
            View view = hasViews.internalFindViewById(R.id.button_ok);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MainShopInfoFragment_.this.shopInfoOK();
                    }

                });
            }
        }
        // Runs after binding and starts the background load through the parent's afterViews.
        afterViews();
    }

    @Override
    protected void loadedShopInfo(final String name, final String address, final String tel) {
        // Posts to the UI thread because loadShopInfo calls this from its background task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainShopInfoFragment_.super.loadedShopInfo(name, address, tel);
            }

        }
        , 0);
    }

    @Override
    protected void loadShopInfo() {
        // Returns at once; a throwable escaping the parent's method goes to the default uncaught
        // exception handler, as no caller can catch it on this thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainShopInfoFragment_.super.loadShopInfo();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MainShopInfoFragment>
    {


        @Override
        public MainShopInfoFragment build() {
            MainShopInfoFragment_ fragment_ = new MainShopInfoFragment_();
            // Arguments collected on the builder become the fragment's arguments before it is
            // returned.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
