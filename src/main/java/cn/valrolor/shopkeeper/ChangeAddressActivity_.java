/*
 * Adds injection, view binding and threading to the change-address form. init_ creates
 * InterfacePref_, obtains the application and WebClientHelper_ instances, and then calls
 * afterInject, all before super.onCreate. Setting activity_change_address fires onViewChanged,
 * which binds the three EditTexts, routes the OK button to btnOk and then calls afterView.
 * updateUserInfo is overridden to run the parent's network request on a BackgroundExecutor task,
 * and finishUpdateUserInfo posts the parent's toast to the UI thread.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;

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

public final class ChangeAddressActivity_
    extends ChangeAddressActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current, so the listener registration in init_ attaches here; the
        // previous notifier is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_change_address);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Preferences are created first because afterView, which runs after the layout is set,
        // reads them.
        mInterfacePref = new InterfacePref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        // Runs last in init_, once mApp is assigned, because afterInject calls
        // mApp.registerActivity.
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

    public static ChangeAddressActivity_.IntentBuilder_ intent(Context context) {
        return new ChangeAddressActivity_.IntentBuilder_(context);
    }

    public static ChangeAddressActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ChangeAddressActivity_.IntentBuilder_(fragment);
    }

    public static ChangeAddressActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ChangeAddressActivity_.IntentBuilder_(supportFragment);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null when the id is absent from the layout.
        newAddress = ((EditText) hasViews.internalFindViewById(R.id.edittext_new_address));
        newCharge = ((EditText) hasViews.internalFindViewById(R.id.edittext_new_charge));
        newTel = ((EditText) hasViews.internalFindViewById(R.id.edittext_new_tel));
        View view_button_ok = hasViews.internalFindViewById(R.id.button_ok);
        // Without a button_ok view no click listener is set and btnOk is never reached.
        if (view_button_ok!= null) {
            view_button_ok.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChangeAddressActivity_.this.btnOk();
                }
            });
        }
        // Called after the bindings so that afterView finds the EditTexts already assigned.
        afterView();
    }

    @Override
    protected void finishUpdateUserInfo() {
        // Empty id and zero delay post the parent's toast onto the main thread, since this is
        // called from inside the background update task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ChangeAddressActivity_.super.finishUpdateUserInfo();
            }

        }, 0);
    }

    @Override
    protected void updateUserInfo() {
        // Empty id and serial with zero delay: the parent's request runs off the main thread
        // instead of blocking the UI.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // Calls the parent's version through super; calling updateUserInfo here would
                    // queue this task again.
                    ChangeAddressActivity_.super.updateUserInfo();
                } catch (Throwable e) {
                    // Any Throwable that escapes is passed to the default uncaught-exception
                    // handler instead of being dropped inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ChangeAddressActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ChangeAddressActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ChangeAddressActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ChangeAddressActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Same launch priority: support fragment, then framework fragment, then an Activity
            // context, with a plain startActivity as the fallback.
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

    }

}
