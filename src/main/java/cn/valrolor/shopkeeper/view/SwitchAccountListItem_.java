/*
 * Subclass of SwitchAccountListItem that inflates list_account_item into itself and assigns the
 * seven child views its bind method uses. The constructors register this view with a private
 * OnViewChangedNotifier. onFinishInflate inflates once and fires that notifier, which calls
 * onViewChanged to look up the views by id. The static build methods run onFinishInflate for rows
 * created in code, so an adapter gets a row ready for bind.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SwitchAccountListItem_
    extends SwitchAccountListItem
    implements HasViews, OnViewChangedListener
{

    /**
     * True after the first inflation, so a second onFinishInflate call, for example from build and
     * then the framework, does not add the layout again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SwitchAccountListItem_(Context context) {
        super(context);
        init_();
    }

    public SwitchAccountListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * A row made with new instead of build has no inflated children and null view fields until
     * onFinishInflate runs.
     */
    public static SwitchAccountListItem build(Context context) {
        SwitchAccountListItem_ instance = new SwitchAccountListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_account_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs the private notifier only while registering, then restores the previous one so
        // registrations made by any outer component are not lost.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static SwitchAccountListItem build(Context context, AttributeSet attrs) {
        SwitchAccountListItem_ instance = new SwitchAccountListItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup searches this view's inflated tree; an id missing from the layout leaves
        // that field null and bind then fails on it.
        mHint = hasViews.internalFindViewById(R.id.hint);
        mCurrentAccount = hasViews.internalFindViewById(R.id.current_account);
        mAddNewView = hasViews.internalFindViewById(R.id.add_new);
        mShopUserInfoView = hasViews.internalFindViewById(R.id.shop_user_info);
        mLoginUserId = hasViews.internalFindViewById(R.id.login_user_id);
        mAccountName = hasViews.internalFindViewById(R.id.account_name);
        mAccountUnbind = hasViews.internalFindViewById(R.id.account_unbind);
    }

}
