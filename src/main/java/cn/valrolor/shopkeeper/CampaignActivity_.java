/*
 * Adds dependency, extra and view wiring to the campaign screen on top of CampaignActivity. During
 * onCreate it briefly installs its own OnViewChangedNotifier, so that init_ can register this
 * activity as a listener and fill mApp, mOrderIndex, type and CampaignList before the parent's
 * onCreate runs. Afterwards it restores the previous notifier and sets the layout, which fires
 * onViewChanged to bind lv and call afterViews. The nested IntentBuilder_ builds the launching
 * intent with the same extra keys and starts it from whichever host it was given.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.database.bean.CampaignInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CampaignActivity_
    extends CampaignActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Extra keys for the incoming intent; the builder's CampaignList method writes the same
     * literal "CampaignList", so sender and reader agree.
     */
    public static final String CAMPAIGN_LIST_EXTRA = "CampaignList";
    public static final String TYPE_EXTRA = "type";
    /**
     * Carries view-changed events to the listeners registered while it was the current notifier;
     * in this class that is only the activity itself.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backing store for BeanHolder, keyed by class; getBean returns null for a key that was never
     * put.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, registerOnViewChangedListener in init_ attaches to it.
        // Restoring the previous one right after super.onCreate keeps later registrations
        // elsewhere from landing here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection happens before super.onCreate, so the parent already sees mApp, mOrderIndex
        // and the extras when its onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the overridden setContentView, which notifies listeners and so binds lv and
        // runs afterViews.
        setContentView(R.layout.activity_campaign);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mOrderIndex = NewOrderIndex_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies, so views are rebound whenever the content is
        // replaced.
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

    public static CampaignActivity_.IntentBuilder_ intent(Context context) {
        return new CampaignActivity_.IntentBuilder_(context);
    }

    public static CampaignActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CampaignActivity_.IntentBuilder_(fragment);
    }

    public static CampaignActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new CampaignActivity_.IntentBuilder_(supportFragment);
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
        // If the layout has no R.id.lv, lv is null here and afterViews still runs.
        lv = ((ListView) hasViews.internalFindViewById(R.id.lv));
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Only keys that are present overwrite a field; a missing key leaves type or CampaignList
        // as they were.
        if (extras_!= null) {
            if (extras_.containsKey(TYPE_EXTRA)) {
                type = extras_.getInt(TYPE_EXTRA);
            }
            if (extras_.containsKey(CAMPAIGN_LIST_EXTRA)) {
                CampaignList = extras_.getParcelableArrayList(CAMPAIGN_LIST_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras, so type and CampaignList follow the intent that was set most
        // recently.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CampaignActivity_.IntentBuilder_>
    {

        /**
         * At most one of these is set, depending on the constructor used; both null means the
         * context path is taken.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CampaignActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is used as the context, so the fragment must be attached
            // when the builder is created.
            super(fragment.getActivity(), CampaignActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), CampaignActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch priority is support fragment, then framework fragment, then an Activity
            // context. Any other context falls back to startActivity, where requestCode is ignored
            // and no result comes back.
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

        /**
         * Puts an int under TYPE_EXTRA, which injectExtras_ reads back with getInt.
         */
        public CampaignActivity_.IntentBuilder_ type(int type) {
            return super.extra(TYPE_EXTRA, type);
        }

        public CampaignActivity_.IntentBuilder_ CampaignList(ArrayList<CampaignInfo> CampaignList) {
            return super.extra("CampaignList", CampaignList);
        }

    }

}
