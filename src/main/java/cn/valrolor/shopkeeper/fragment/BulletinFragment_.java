/*
 * Concrete form of BulletinFragment. In onCreate it injects the preference, web and database
 * helpers and reads the bulletin argument. It then inflates fragment_bulletin, and once the view
 * exists it binds the views and click handlers and calls afterViews. It runs the server post on a
 * background thread and sends the finishing step back to the UI thread. The nested builder stores
 * the bulletin in the argument bundle that is read back here.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.database.bean.BulletinInfo;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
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

public final class BulletinFragment_
    extends BulletinFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{


    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    public final static String ARG_BULLETIN_INFO_ARG = "argBulletinInfo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's own notifier makes the registration inside init_ attach to
        // it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the helpers and argBulletinInfo are set before any
        // base-class setup.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, when no content view is held.
        return ((T)((contentView_ == null)?null:contentView_.findViewById(id)));
    }

    @Override
    @SuppressWarnings("ResourceType")
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        // A view supplied by the base class wins; fragment_bulletin is inflated only when the base
        // class returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_bulletin, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references after the view is destroyed keeps the fragment from holding
        // dead views. They are set again by onViewChanged on the next view.
        contentView_ = null;
        mTopbar = null;
        mTimeView = null;
        mWebView = null;
        mReadButton = null;
        mBackButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        mInterfacePref = new InterfacePref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        mWebClientHelper = WebClientHelper_.getInstance_(getActivity());
        mSQLiteHelper = SQLiteHelper_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the fields and then calls afterViews, so afterViews
        // sees views from the current layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BulletinFragment_.FragmentBuilder_ builder() {
        return new BulletinFragment_.FragmentBuilder_();
    }

    /**
     * Beans are keyed by their class; a class that was never put returns null.
     */
    public<T extends Object> T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    public<T extends Object> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the id is missing from the layout.
        mTopbar = hasViews.internalFindViewById(R.id.topbar);
        mTimeView = hasViews.internalFindViewById(R.id.textview_time);
        mWebView = hasViews.internalFindViewById(R.id.webview);
        mReadButton = hasViews.internalFindViewById(R.id.button_read);
        mBackButton = hasViews.internalFindViewById(R.id.button_back);
        {
            // The back button is looked up again to attach its click handler; a missing button
            // gets no handler.
            View view = hasViews.internalFindViewById(R.id.button_back);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BulletinFragment_.this.onBack();
                    }
                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.button_read);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BulletinFragment_.this.onReadButtonClicked(view);
                    }
                }
                );
            }
        }
        // afterViews runs last, after every field and click handler is in place.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(ARG_BULLETIN_INFO_ARG)) {
                // The parcelable under this key becomes the bulletin shown. With no arguments or
                // no key, argBulletinInfo stays null and afterViews fills nothing.
                argBulletinInfo = ((BulletinInfo) args_.getParcelable(ARG_BULLETIN_INFO_ARG));
            }
        }
    }

    @Override
    protected void readBulletinToServerFinished() {
        // Posts the base finishing step to the UI thread with no delay, because that step touches
        // views and the host activity.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BulletinFragment_.super.readBulletinToServerFinished();
            }
        }
        , 0L);
    }

    @Override
    protected void readBulletinToServerProgress() {
        // Runs the base post off the UI thread so the network call does not block it. The base
        // method then calls readBulletinToServerFinished, which is overridden above, so completion
        // hops back to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BulletinFragment_.super.readBulletinToServerProgress();
                } catch (final Throwable e) {
                    // Anything the task throws is handed to the default uncaught-exception handler
                    // rather than dropped inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BulletinFragment_.FragmentBuilder_, BulletinFragment>
    {


        @Override
        public BulletinFragment build() {
            // Each build makes a new fragment carrying the builder's argument bundle.
            BulletinFragment_ fragment_ = new BulletinFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public BulletinFragment_.FragmentBuilder_ argBulletinInfo(BulletinInfo argBulletinInfo) {
            // Stores the bulletin under the same key that injectFragmentArguments_ reads.
            args.putParcelable(ARG_BULLETIN_INFO_ARG, argBulletinInfo);
            return this;
        }

    }

}
