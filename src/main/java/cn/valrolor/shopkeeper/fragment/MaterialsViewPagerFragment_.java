/*
 * Wires MaterialsViewPagerFragment to its dependencies and views through AndroidAnnotations.
 * onCreate installs this fragment's notifier while init_ registers the listener and fetches the
 * index and adapters. onCreateView inflates the layout when the parent returns none, and
 * onViewCreated fires the notifier, which calls onViewChanged. That method looks up both lists,
 * routes category clicks to categoryItemClick and then runs afterViews. onDestroyView drops the
 * view references, and builder creates instances carrying arguments.
 */
package cn.valrolor.shopkeeper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.adapter.MaterialCategoryAdapter_;
import cn.valrolor.shopkeeper.adapter.NewOrderAdapter_;
import cn.valrolor.shopkeeper.cache.NewOrderIndex_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MaterialsViewPagerFragment_ extends MaterialsViewPagerFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this notifier makes the registration inside init_ attach to this fragment,
        // and the previous one is restored so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
	@Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The fixed layout is used only when the parent supplied no view.
            contentView_ = inflater.inflate(R.layout.fragment_materials_search, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references lets the old views be collected; onViewChanged assigns them
        // again on the next view creation.
        contentView_ = null;
        mMaterialListView = null;
        mMaterialCategoryListView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        mOrderIndex = NewOrderIndex_.getInstance_(getActivity());
        mNewOrderAdapter = NewOrderAdapter_.getInstance_(getActivity(), this);
        mMaterialCategoryAdapter = MaterialCategoryAdapter_.getInstance_(getActivity(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, so the lists are found and afterViews runs only after the view
        // exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
	public<T >T getBean(Class<T> clazz) {
        // Returns null when no bean was stored for the class.
        return ((T) beans_.get(clazz));
    }

    public<T >void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mMaterialListView = ((ListView) hasViews.internalFindViewById(R.id.material_list));
        mMaterialCategoryListView = ((ListView) hasViews.internalFindViewById(R.id.material_category_list));
        if (mMaterialCategoryListView!= null) {
            mMaterialCategoryListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {


				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					 // Taps on the footer spacer also arrive here; categoryItemClick ignores any
					 // position that is not below the category count.
					 categoryItemClick(position);
				}

            });
        }
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MaterialsViewPagerFragment>
    {


        @Override
        public MaterialsViewPagerFragment build() {
            MaterialsViewPagerFragment_ fragment_ = new MaterialsViewPagerFragment_();
            // The arguments collected by the builder are attached before the fragment is returned.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
