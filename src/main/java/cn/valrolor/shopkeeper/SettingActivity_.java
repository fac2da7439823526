/*
 * Extends the settings screen with dependency setup, view binding, click wiring, thread dispatch
 * and a typed launcher. onCreate installs this object's view-change notifier while init_ creates
 * the preference objects, fetches the shared application and helper instances and runs
 * afterInject. It then restores the previous notifier and inflates the settings layout; that
 * inflation fires onViewChanged, which looks up the views, attaches each click handler and finally
 * calls afterViews. toNextUser is reposted to the UI thread and processLogout to a background
 * executor before the parent logic runs, and IntentBuilder_ builds and starts the intent that
 * opens this screen.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public final class SettingActivity_ extends SettingActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_ and is fired by every setContentView
     * overload; it belongs to this instance, unlike the static notifier slot that onCreate swaps.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds objects keyed by their class for getBean and putBean; a second put for the same class
     * replaces the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap();

    public SettingActivity_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Swapping in this instance's notifier first makes the registerOnViewChangedListener call
        // inside init_ attach to it; the previous one is kept so it can be put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Because init_ ran just before, the preference and helper fields are already set when the
        // parent onCreate runs.
        super.onCreate(savedInstanceState);
        // Restoring right after the parent onCreate keeps later registrations elsewhere from
        // landing on this screen's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflation comes last; the overridden setContentView then notifies and triggers
        // onViewChanged, so views and click handlers are bound only once the layout exists.
        setContentView(R.layout.activity_setting);
    }

    /**
     * Lets onViewChanged look up views through the HasViews interface; returns null when the id is
     * not in the current layout.
     */
    public <T extends View> T internalFindViewById(int id)
    {
        return findViewById(id);
    }

    /**
     * Runs before the parent onCreate, so afterInject sees the preferences and helpers but no
     * views yet; registering here ties onViewChanged to the notifier swapped in by onCreate.
     */
    private void init_(Bundle savedInstanceState)
    {
        mAppPref = new AppPref_(this);
        mInterfacePref = new InterfacePref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        afterInject();
    }

    /**
     * Each overload calls the parent first so the new views exist before listeners look them up;
     * without the notify the view fields would stay null.
     */
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Same ordering as the resource overload, for a prebuilt view with explicit layout parameters.
     */
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Returns a builder whose intent targets this class, so the injection above runs when the
     * screen opens.
     */
    public static IntentBuilder_ intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment)
    {
        return new IntentBuilder_(fragment);
    }

    /**
     * The builder keeps the support fragment so startForResult can route the result back to it.
     */
    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment)
    {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Returns null when nothing was stored for the class; the cast is unchecked, so the stored
     * object must match its key.
     */
    public <T> T getBean(Class<T> clazz)
    {
        return (T) beans_.get(clazz);
    }

    public <T> void putBean(Class<T> clazz, T bean)
    {
        beans_.put(clazz, bean);
    }

    /**
     * Called on each setContentView. Views missing from the layout come back null and their
     * handler is skipped, but afterViews still runs, so it has to cope with absent fields.
     */
    public void onViewChanged(HasViews hasViews)
    {
        mTopbar = (Topbar)hasViews.internalFindViewById(R.id.topbar);
        mSettingBankInfo = (ViewGroup)hasViews.internalFindViewById(R.id.textview_setting_bank_info);
        mPrivacyPolicy = (TextView)hasViews.internalFindViewById(R.id.privacy_policy);
        mAboutUS = (TextView)hasViews.internalFindViewById(R.id.about_us);
        mSettingRecommendNum = (TextView)hasViews.internalFindViewById(R.id.setting_recommend_num);
        mDataSize = (TextView)hasViews.internalFindViewById(R.id.data_size);
        // Rows that only need a click handler stay local and are not kept after this method; the
        // others above are stored in fields.
        View view_setting_home = hasViews.internalFindViewById(R.id.textview_setting_home);
        View view_setting_instruction = hasViews.internalFindViewById(R.id.textview_setting_instruction);
        View view_setting_order_rules = hasViews.internalFindViewById(R.id.textview_setting_order_rules);
        View view_setting_contact = hasViews.internalFindViewById(R.id.textview_setting_contact);
        View view_setting_change_password = hasViews.internalFindViewById(R.id.textview_setting_change_password);
        View view_setting_show_recommend_num = hasViews.internalFindViewById(R.id.textview_setting_show_recommend_num);
        View view_setting_clear_image_cache = hasViews.internalFindViewById(R.id.textview_setting_clear_image_cache);
        View view_setting_switch_login = hasViews.internalFindViewById(R.id.textview_setting_switch_login);
        View view_setting_logout = hasViews.internalFindViewById(R.id.textview_setting_logout);
        // Each handler delegates to the screen method of matching purpose; the null checks let a
        // layout omit any row without a crash.
        if(view_setting_home != null)
            view_setting_home.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    changeAddress();
                }

            });
        if(mSettingBankInfo != null)
            mSettingBankInfo.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    openBankInfo();
                }

            });
        if(view_setting_instruction != null)
            view_setting_instruction.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    openInstruction();
                }

            });
        if(view_setting_order_rules != null)
            view_setting_order_rules.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    openOrderRules();
                }

            });
        if(view_setting_contact != null)
            view_setting_contact.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    openContact();
                }

            });
        if(view_setting_change_password != null)
            view_setting_change_password.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    openChangePassword();
                }

            });
        if(view_setting_show_recommend_num != null)
            view_setting_show_recommend_num.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    toggleRecommendNum();
                }

            });
        if(view_setting_clear_image_cache != null)
            view_setting_clear_image_cache.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    clearCache();
                }

            });
        if(view_setting_switch_login != null)
            view_setting_switch_login.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    switchLogin();
                }

            });
        if(view_setting_logout != null)
            view_setting_logout.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    logout();
                }

            });
        if(mAboutUS != null)
            mAboutUS.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    showAboutUs();
                }

            });
        if(mPrivacyPolicy != null)
            mPrivacyPolicy.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    privacyPolicy();
                }

            });
        // Runs last, after every view field and handler is in place.
        afterViews();
    }

    /**
     * Posts the parent's toNextUser to the UI thread with zero delay, so a caller on a background
     * thread can use it.
     */
    protected void toNextUser()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                SettingActivity_.super.toNextUser();
            }

        }, 0L);
    }

    /**
     * Copies the argument into a final local so the anonymous task can capture it, then runs the
     * parent's logout on a background executor; this call returns before the logout finishes.
     */
    protected void processLogout(boolean toNext)
    {
        final boolean finalToNext = toNext;
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            public void execute()
            {
                try
                {
                    // SettingActivity_.super reaches the parent's version; calling processLogout
                    // here would queue the task again without end.
                    SettingActivity_.super.processLogout(finalToNext);
                    return;
                }
                catch(Throwable e)
                {
                    // Failures are handed to the default uncaught-exception handler with the
                    // worker thread rather than being swallowed.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Builder for intents that open this screen, remembering a fragment when launched from one.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * Starts from the most specific caller: support fragment, then framework fragment, then an
         * Activity context; any other context uses startActivity, which drops requestCode and so
         * delivers no result.
         */
        public PostActivityStarter startForResult(int requestCode)
        {
            if(fragmentSupport_ != null)
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            else
            if(fragment_ != null)
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            else
            if(context instanceof Activity)
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            else
                context.startActivity(intent, lastOptions);
            return new PostActivityStarter(context);
        }

        private androidx.fragment.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context)
        {
            super(context, SettingActivity_.class);
        }

        public IntentBuilder_(Fragment fragment)
        {
            // The intent is built on the fragment's host activity, so the fragment has to be
            // attached when this runs.
            super(fragment.getActivity(), SettingActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment)
        {
            super(fragment.getActivity(), SettingActivity_.class);
            fragmentSupport_ = fragment;
        }
    }

}
