/*
 * Wires OverRuleListActivity at run time: it injects its helpers, binds its views, runs its
 * network sync on a background thread and posts the result back to the main thread. onCreate
 * installs this activity's OnViewChangedNotifier and calls init_ to fill fields and run
 * afterInject. It then sets the layout, and that setContentView call fires onViewChanged, which
 * binds the views, attaches the item-click listener and runs afterViews. syncMonths hands the
 * parent's blocking request to BackgroundExecutor, and syncMonthFinished hands the parent's list
 * update to UiThreadExecutor. The list adapter survives configuration changes through
 * NonConfigurationInstancesHolder, and IntentBuilder_ starts this screen from a context or from
 * either kind of fragment.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;
import cn.trinea.android.common.view.DropDownListView;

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
import org.json.JSONArray;

public final class OverRuleListActivity_
    extends OverRuleListActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object > beans_ = new HashMap < Class<?> , Object > ();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in before init_ so that registerOnViewChangedListener attaches
        // this activity to its own notifier; the previous one is restored once the parent's
        // onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // afterViews runs from here during onCreate and onResume follows it, so a fresh start
        // calls syncMonths twice.
        setContentView(R.layout.activity_order_list);
    }

    @Override
    public <T extends View > T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mAppPref = new AppPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Calls the parent's method to get the raw holder built in
        // onRetainNonConfigurationInstance, bypassing this class's override, which unwraps it.
        NonConfigurationInstancesHolder nonConfigurationInstances_ = ((NonConfigurationInstancesHolder)(super.getLastNonConfigurationInstance()));
        if (nonConfigurationInstances_ != null) {
            // On a first launch there is no holder, so the adapter created by the field
            // initializer is kept.
            this.mOverRulesListAdapter = nonConfigurationInstances_.mOverRulesListAdapter;
        }
        this.mApp = MainApplication_.getInstance();
        this.mWebClientHelper = WebClientHelper_ .getInstance_(this);
        // Runs before any view exists, so afterInject may only touch injected fields such as mApp.
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies listeners, so the views are bound again whenever
        // the content is replaced.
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

    public static OverRuleListActivity_ .IntentBuilder_ intent(Context context) {
        return new OverRuleListActivity_ .IntentBuilder_(context);
    }

    public static OverRuleListActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new OverRuleListActivity_ .IntentBuilder_(fragment);
    }

    public static OverRuleListActivity_ .IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new OverRuleListActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public <T >T getBean(Class<T> beanClass) {
        // This is an unchecked cast; a class never passed to putBean yields null from the map.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mListView = ((DropDownListView) hasViews.internalFindViewById(R.id.listview));
        noData = ((RelativeLayout) hasViews.internalFindViewById(R.id.no_examined_order_data));
        mNoBillTextView = ((TextView) hasViews.internalFindViewById(R.id.no_order));
        // The click listener is attached only when the layout contains the list view. The raw
        // position is passed on, and onMonthListItemClicked removes the header offset.
        if (mListView!= null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OverRuleListActivity_.this.onMonthListItemClicked(position);
                }

            }
            );
        }
        // afterViews dereferences mTopbar, mListView and mNoBillTextView and hides the filter
        // view, so the layout must contain all of them.
        afterViews();
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        final OverRuleListActivity_.NonConfigurationInstancesHolder nonConfigurationInstancesHolder = ((OverRuleListActivity_.NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (nonConfigurationInstancesHolder == null) {
            return null;
        }
        // Callers of this public method receive only the parent's retained object, never the
        // holder that carries the adapter.
        return nonConfigurationInstancesHolder.superNonConfigurationInstance;
    }

    @Override
    public OverRuleListActivity_.NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        final OverRuleListActivity_.NonConfigurationInstancesHolder nonConfigurationInstancesHolder = new OverRuleListActivity_.NonConfigurationInstancesHolder();
        nonConfigurationInstancesHolder.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        nonConfigurationInstancesHolder.mOverRulesListAdapter = mOverRulesListAdapter;
        return nonConfigurationInstancesHolder;
    }

    @Override
    protected void syncMonthFinished(final JSONArray months) {
        // The calling code runs on a background thread, so the parent's list and view updates are
        // queued onto the main thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverRuleListActivity_.super.syncMonthFinished(months);
            }

        }
        , 0);
    }

    @Override
    protected void syncMonths() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // Runs the parent's blocking HTTP call off the main thread. Any Throwable that
                    // escapes it, such as an Error the parent's catch does not cover, is forwarded
                    // to the default uncaught handler.
                    OverRuleListActivity_.super.syncMonths();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Wraps the parent's retained object together with the adapter, so both survive a
     * configuration change in one object.
     */
    private static class NonConfigurationInstancesHolder {


        public Object superNonConfigurationInstance;
        public OverRuleListActivity.OverRulesListAdapter mOverRulesListAdapter;

    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<OverRuleListActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OverRuleListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), OverRuleListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), OverRuleListActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment is tried first, then a platform fragment, then an Activity
            // context. Only a non-activity context falls back to startActivity, which takes no
            // requestCode.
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
