/*
 * Subclass of NewOrderListItem that sets up a list row through AndroidAnnotations helpers. The
 * constructors run init_, which injects the two preferences, the application and the shared order
 * index. It also registers the row with this row's own notifier. onFinishInflate inflates the
 * layout once and notifies, so onViewChanged finds the views, attaches every listener and then
 * calls afterViews. bind sets binding_ for the length of the base bind, so the text watcher skips
 * the number that bind writes.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.database.bean.MaterialInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates R.layout.item_new_order_material, finds the views, attaches the click,
 * touch, focus and text listeners, and injects the preferences, the application and the shared
 * order index. In code, create it through build().
 */
public final class NewOrderListItem_ extends NewOrderListItem implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate so the layout is inflated at most once per row.
     */
    private boolean alreadyInflated_ = false;

    /**
     * True only inside bind; the text watcher reads it to skip reporting the number bind sets.
     */
    private boolean binding_ = false;

    /**
     * Each row has its own notifier, so notifying it reaches only this row's onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public NewOrderListItem_(Context context) {
        super(context);
        // init_ runs in the constructor, before inflation, so the preferences and order index
        // exist by the time afterViews runs.
        init_();
    }

    public NewOrderListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * A view constructed in code gets no inflate callback, so build calls onFinishInflate itself
     * before returning.
     */
    public static NewOrderListItem build(Context context) {
        // A row built in code has no attributes; after onFinishInflate returns, its views are
        // found and wired.
        NewOrderListItem_ instance = new NewOrderListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps the layout from being added twice, because onFinishInflate also runs when
        // the view comes from XML.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates into this view itself, so the layout's views become children of the row.
            inflate(getContext(), R.layout.item_new_order_material, this);
            // Notifying here runs onViewChanged, which assigns the view fields before the base
            // onFinishInflate.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Called on every pass, even when the layout was already inflated.
        super.onFinishInflate();
    }

    private void init_() {
        // This view's notifier is installed only while it registers, then the previous one is
        // restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // The preferences are created for every row from its own context.
        mSettingPref = new SettingPref_(getContext());
        mAppPref = new AppPref_(getContext());
        // Registers with this row's notifier, which is installed just above, so only this row's
        // inflation triggers onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mApp = MainApplication_.getInstance();
        // The order index is shared by every row, so all rows see the same order.
        mOrderIndex = NewOrderIndex_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public NewOrderListItem bind(MaterialInfo material, boolean checked) {
        // The finally block clears the flag even if the base bind throws, so a failure does not
        // silence later edits.
        binding_ = true;
        try {
            // Returns whatever the base bind returns.
            return super.bind(material, checked);
        } finally {
            binding_ = false;
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's assignment fails with ClassCastException if the view type
        // is wrong.
        return (T) findViewById(id);
    }

    /**
     * Same as build(Context), but passes the attributes to the two-argument constructor.
     */
    public static NewOrderListItem build(Context context, AttributeSet attrs) {
        NewOrderListItem_ instance = new NewOrderListItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is null if the layout lacks that id, while later steps still run.
        mMaterialImg = (MaterialImageView) hasViews.internalFindViewById(R.id.material_img);
        mHasImageView = (ImageView) hasViews.internalFindViewById(R.id.has_image);
        mNameView = (TextView) hasViews.internalFindViewById(R.id.name);
        mStandardName = (TextView) hasViews.internalFindViewById(R.id.standard_name);
        mApplyNumView = (TextView) hasViews.internalFindViewById(R.id.apply_num);
        mRecommendNumView = (TextView) hasViews.internalFindViewById(R.id.recommend_num);
        // The add and less buttons are kept as plain Views, with no cast to a widget type.
        add = hasViews.internalFindViewById(R.id.add);
        campaign = (ImageView) hasViews.internalFindViewById(R.id.campaign);
        less = hasViews.internalFindViewById(R.id.less);
        mStockLimitNumView = (TextView) hasViews.internalFindViewById(R.id.stock_limit_num);
        mMinNumView = (TextView) hasViews.internalFindViewById(R.id.min_num);
        checkBox = (CheckBox) hasViews.internalFindViewById(R.id.check_box);
        mNumView = (EditText) hasViews.internalFindViewById(R.id.material_num);
        mMemoView = (ImageView) hasViews.internalFindViewById(R.id.memo);
        mUnitView = (TextView) hasViews.internalFindViewById(R.id.unit);
        mOrgPriceView = (TextView) hasViews.internalFindViewById(R.id.org_price);
        {
            View view = hasViews.internalFindViewById(R.id.name);
            if (view != null) {
                // Tapping the name opens materialLayout.
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view_) {
                        materialLayout();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.check_box);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view_) {
                        // The check box's click runs checkBox().
                        checkBox();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.memo);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view_) {
                        editMemo();
                    }
                });
            }
        }
        {
            // One listener serves both add and less; changeNum gets the tapped view to tell them
            // apart.
            OnClickListener onClickListener = new OnClickListener() {

                @Override
                public void onClick(View view_) {
                    changeNum(view_);
                }
            };
            View view = hasViews.internalFindViewById(R.id.add);
            if (view != null) {
                view.setOnClickListener(onClickListener);
            }
            view = hasViews.internalFindViewById(R.id.less);
            if (view != null) {
                view.setOnClickListener(onClickListener);
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.material_num);
            if (view != null) {
                view.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View view_, MotionEvent event) {
                        // The return value decides whether the touch is consumed before the
                        // EditText handles it.
                        return onNumTouch(event, view_);
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.material_num);
            if (view != null) {
                view.setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view_, boolean hasFocus) {
                        // Gaining and losing focus both go to focusChangeOnNumView, with hasFocus
                        // telling which.
                        focusChangeOnNumView(view_, hasFocus);
                    }
                });
            }
        }
        {
            // Every change of the number, from the +/- buttons or the soft keyboard, goes through
            // afterNumChanged to the callbacks, which update the order index. The number bind
            // shows is already in the index, so it is not reported again (nor its warning toast).
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.material_num));
            if (view != null) {
                view.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        // Skipped while bind is running; any edit outside bind reaches
                        // afterNumChanged.
                        if (!binding_) {
                            afterNumChanged();
                        }
                    }

                    // Only the after-change callback is used; the other two are left empty.
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
        }
        // afterViews runs last, once every field is assigned and all listeners are attached.
        afterViews();
    }

}
