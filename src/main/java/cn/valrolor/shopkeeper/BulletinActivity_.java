/*
 * Subclass of BulletinActivity that does its AndroidAnnotations wiring and carries two fields
 * across configuration changes. In onCreate, init_ first restores mBulletins and
 * mCurrentBulletinPosition from the retained holder. It then injects the application, the SQLite
 * helper and the two boolean extras and calls afterInject, all before the base onCreate. Setting
 * the layout fires onViewChanged, which calls afterViews. onRetainCustomNonConfigurationInstance
 * wraps the base class's own retained object in a holder, and
 * getLastCustomNonConfigurationInstance unwraps it so that the base class sees only its own value.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.database.bean.BulletinInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BulletinActivity_ extends BulletinActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Keys shared by injectExtras_ and the IntentBuilder_ setters.
     */
    public final static String EXTRA_ONLY_UNREAD_EXTRA = "extraOnlyUnread";
    public final static String EXTRA_SHOW_LIST_EXTRA = "extraShowList";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier for the duration of injection so that the registration
        // in init_ targets it; the previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_bulletin);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Calls super directly, because this class's own override returns only the unwrapped base
        // value. On a first start this is null and the field defaults stay.
        NonConfigurationInstancesHolder nonConfigurationInstances = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstances!= null) {
            mBulletins = nonConfigurationInstances.mBulletins;
            mCurrentBulletinPosition = nonConfigurationInstances.mCurrentBulletinPosition;
        }
        // Restoring happens before afterInject, so afterInject runs with the restored values
        // already in place and can overwrite them.
        mApp = MainApplication_.getInstance();
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        injectExtras_();
        // Registering while onViewChangedNotifier_ is installed makes each setContentView below
        // call onViewChanged on this activity.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        afterInject();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Each overload notifies, so afterViews runs again whenever the content view is replaced.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BulletinActivity_.IntentBuilder_ intent(Context context) {
        return new BulletinActivity_.IntentBuilder_(context);
    }

    public static BulletinActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new BulletinActivity_.IntentBuilder_(supportFragment);
    }

    public static BulletinActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new BulletinActivity_.IntentBuilder_(supportFragment);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T> T getBean(Class<T> classBean) {
        // Returns null for a class that has no bean; the cast is unchecked.
        return ((T) beans_.get(classBean));
    }

    @Override
    public<T> void putBean(Class<T> classBean, T bean) {
        beans_.put(classBean, bean);
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        // Unwraps the holder, so callers get back whatever the base class retained in the previous
        // instance, or null when nothing was retained.
        NonConfigurationInstancesHolder nonConfigurationInstances = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstances == null) {
            return null;
        } else {
            return nonConfigurationInstances.superNonConfigurationInstance;
        }
    }

    @Override
    public BulletinActivity_.NonConfigurationInstancesHolder onRetainCustomNonConfigurationInstance() {
        BulletinActivity_.NonConfigurationInstancesHolder holder = new BulletinActivity_.NonConfigurationInstancesHolder();
        // The base class's own retained object is stored first so the unwrap above can return it.
        // The list field holds the same list reference, not a copy.
        holder.superNonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        holder.mBulletins = mBulletins;
        holder.mCurrentBulletinPosition = mCurrentBulletinPosition;
        return holder;
    }

    private void injectExtras_() {
        // A key is copied only when present, so the boolean defaults from BulletinActivity stay
        // otherwise.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(EXTRA_ONLY_UNREAD_EXTRA)) {
                extraOnlyUnread = extras_.getBoolean(EXTRA_ONLY_UNREAD_EXTRA);
            }
            if (extras_.containsKey(EXTRA_SHOW_LIST_EXTRA)) {
                extraShowList = extras_.getBoolean(EXTRA_SHOW_LIST_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reads the extras again whenever the intent is replaced.
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Nothing is bound by id here; the layout only triggers afterViews.
        afterViews();
    }

    /**
     * The object returned from onRetainCustomNonConfigurationInstance, which init_ casts the
     * retained value back to.
     */
    private static class NonConfigurationInstancesHolder {

        public Object superNonConfigurationInstance;
        public ArrayList<BulletinInfo> mBulletins;
        public int mCurrentBulletinPosition;

    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<BulletinActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BulletinActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), BulletinActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), BulletinActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the androidx fragment, then the platform fragment, then an Activity context; a
            // plain Context falls back to startActivity without a result.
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
         * Written as a boolean extra and read back with getBoolean in injectExtras_.
         */
        public BulletinActivity_.IntentBuilder_ extraOnlyUnread(boolean extraOnlyUnread) {
            return super.extra(EXTRA_ONLY_UNREAD_EXTRA, extraOnlyUnread);
        }

        public BulletinActivity_.IntentBuilder_ extraShowList(boolean extraShowList) {
            return super.extra(EXTRA_SHOW_LIST_EXTRA, extraShowList);
        }

    }

}
