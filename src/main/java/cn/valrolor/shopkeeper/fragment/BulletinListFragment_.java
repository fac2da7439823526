/*
 * Concrete form of BulletinListFragment. In onCreate it reads the bulletin list from its
 * arguments, and it inflates fragment_bulletin_list. Once the view exists it binds the top bar and
 * list, forwards list taps to onBulletinListItemClicked and calls afterViews. The nested builder
 * puts the list into the argument bundle that is read back here.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.bean.BulletinInfo;
import cn.valrolor.shopkeeper.view.Topbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BulletinListFragment_
    extends BulletinListFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{


    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    public final static String ARG_BULLETINS_ARG = "argBulletins";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The temporary notifier swap makes init_ register this fragment with its own notifier.
        // The old notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        // Null when no content view is held.
        return ((T)((contentView_ == null)?null:contentView_.findViewById(id)));
    }

    @Override
    @SuppressWarnings("ResourceType")
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        // The layout is inflated only when the base class supplies no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_bulletin_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references once the view is gone; onViewChanged sets them again for the
        // next view.
        contentView_ = null;
        mTopbar = null;
        mListView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // No helpers are injected here, only the view listener and the arguments.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This call reaches onViewChanged, so afterViews runs only after mListView has been found.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BulletinListFragment_.FragmentBuilder_ builder() {
        return new BulletinListFragment_.FragmentBuilder_();
    }

    public<T extends Object> T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    public<T extends Object> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTopbar = hasViews.internalFindViewById(R.id.topbar);
        mListView = hasViews.internalFindViewById(R.id.listview);
        {
            View view = hasViews.internalFindViewById(R.id.listview);
            if (view!= null) {
                {
                    View view_ = view;
                    if (view_!= null)
                    {
                        ((ListView)view_).setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {


                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Only the position is forwarded. Since no header views are added
                                // here, it matches the index in argBulletins.
                                BulletinListFragment_.this.onBulletinListItemClicked(position);
                            }
                        }
                        );
                    }
                }
            }
        }
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(ARG_BULLETINS_ARG)) {
                // Replaces the empty default list with the one from the arguments when the key is
                // present.
                argBulletins = args_.getParcelableArrayList(ARG_BULLETINS_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BulletinListFragment_.FragmentBuilder_, BulletinListFragment>
    {


        @Override
        public BulletinListFragment build() {
            // Each build returns a new fragment carrying the builder's bundle.
            BulletinListFragment_ fragment_ = new BulletinListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public BulletinListFragment_.FragmentBuilder_ argBulletins(ArrayList<BulletinInfo> argBulletins) {
            // Uses the key that injectFragmentArguments_ reads, so the list reaches the new
            // fragment.
            args.putParcelableArrayList(ARG_BULLETINS_ARG, argBulletins);
            return this;
        }

    }

}
