/*
 * Extends ChangePasswordActivity with dependency setup, view binding and thread dispatch, using
 * the AndroidAnnotations runtime classes. onCreate fills the preference and helper fields and
 * calls afterInject before the parent's onCreate, and only then sets the layout. Every
 * setContentView overload notifies this activity's own notifier, which calls onViewChanged to look
 * up the views and attach the OK button handler. showSuccessMessage is moved onto the UI thread
 * and changePasswordProcess onto a background thread; each does this by calling the parent's
 * version from a queued task. The nested builder creates the intent and starts the activity from a
 * context, a platform fragment or a support fragment.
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

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;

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

public final class ChangePasswordActivity_
    extends ChangePasswordActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this activity: it is made current during init_ so the listener
     * registration lands here, and it is told of every content view change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Beans keyed by class, backing getBean and putBean; a class maps to at most one bean, and a
     * later putBean replaces the earlier one.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swap in this activity's notifier and keep the old one, so it can be restored once init_
        // and the parent's onCreate have run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the injected fields and afterInject are ready for
        // any code the parent's onCreate reaches.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the notifier is restored, yet the override below still
        // notifies the instance notifier; view fields stay null until this call finishes.
        setContentView(R.layout.activity_change_password);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(this);
        mAppPref = new AppPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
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

    public static ChangePasswordActivity_ .IntentBuilder_ intent(Context context) {
        return new ChangePasswordActivity_ .IntentBuilder_(context);
    }

    public static ChangePasswordActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new ChangePasswordActivity_ .IntentBuilder_(fragment);
    }

    public static ChangePasswordActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new ChangePasswordActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Unchecked cast of the stored bean; a class with nothing stored under it gives null.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mOldPasswordView = ((EditText) hasViews.internalFindViewById(R.id.edittext_old_password));
        mNewPasswordView = ((EditText) hasViews.internalFindViewById(R.id.edittext_new_password));
        mAgainNewPasswordView = ((EditText) hasViews.internalFindViewById(R.id.edittext_again_new_password));
        // The OK button is looked up as a plain View because only its click is used; if the layout
        // lacks it, no handler is attached.
        View view_button_ok = hasViews.internalFindViewById(R.id.button_ok);
        if (view_button_ok!= null) {
            view_button_ok.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChangePasswordActivity_.this.onChangePassword();
                }

            }
            );
        }
    }

    @Override
    protected void showSuccessMessage() {
        // The parent's message logic is posted to the UI thread with no delay, so callers on a
        // background thread can use this method.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Calls the parent's version directly; calling showSuccessMessage here would post
                // the task again and loop.
                ChangePasswordActivity_.super.showSuccessMessage();
            }

        }
        , 0L);
    }

    @Override
    protected void changePasswordProcess() {
        // The parent's password change work is queued on the background executor, so this call
        // returns at once and that work runs off the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ChangePasswordActivity_.super.changePasswordProcess();
                } catch (Throwable e) {
                    // Any failure is handed to the default uncaught-exception handler instead of
                    // being dropped silently.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builder returned by the static intent methods; the two fragment fields record which
     * fragment, if any, should receive the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ChangePasswordActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ChangePasswordActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // A fragment supplies its host activity as the context; the fragment itself is kept so
            // that it receives the result.
            super(fragment.getActivity(), ChangePasswordActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), ChangePasswordActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order is support fragment, then platform fragment, then an Activity context;
            // a plain context cannot receive results, so it falls back to startActivity and the
            // request code is dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the same context for follow-up calls after the launch.
            return new PostActivityStarter(context);
        }

    }

}
