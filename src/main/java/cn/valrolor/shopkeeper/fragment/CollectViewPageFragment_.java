/*
 * Concrete form of CollectViewPageFragment. In onCreate it injects the help preferences, the
 * NewOrderIndex instance and the list adapter, and it inflates the fragment_collect layout. Once
 * the view exists it binds the material list and runs afterViews. It reads no arguments, and its
 * builder only creates the fragment.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.adapter.CollectNewOrderAdapter_;
import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.pref.HelpPref_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CollectViewPageFragment_
    extends CollectViewPageFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{


    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes the registration in init_ land on this fragment's own notifier;
        // the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so mOrderIndex and the adapter are ready before any
        // base setup.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public<T extends View> T internalFindViewById(int id) {
        return ((T)((contentView_ == null)?null:contentView_.findViewById(id)));
    }

    @Override
    @SuppressWarnings("ResourceType")
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        // Inflates fragment_collect only when the base class provides no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_collect, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Only the list reference is cleared; the adapter and order index are kept for the next
        // view.
        mCollectMaterialListView = null;
    }

    private void init_(Bundle savedInstanceState) {
        mHelpPref = new HelpPref_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mOrderIndex = NewOrderIndex_.getInstance_(getActivity());
        collectNewOrderAdapter = CollectNewOrderAdapter_.getInstance_(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Leads to onViewChanged, which binds the list and calls afterViews, where the adapter and
        // footer are attached.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CollectViewPageFragment_.FragmentBuilder_ builder() {
        return new CollectViewPageFragment_.FragmentBuilder_();
    }

    public<T extends Object> T getBean(Class<T> clazz) {
        return ((T) beans_.get(clazz));
    }

    public<T extends Object> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mCollectMaterialListView = hasViews.internalFindViewById(R.id.collect_material_list);
        // afterViews needs the list bound first, since it adds the footer and adapter to it.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<CollectViewPageFragment_.FragmentBuilder_, CollectViewPageFragment>
    {


        @Override
        public CollectViewPageFragment build() {
            CollectViewPageFragment_ fragment_ = new CollectViewPageFragment_();
            // The argument bundle is set even though this fragment reads no arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
