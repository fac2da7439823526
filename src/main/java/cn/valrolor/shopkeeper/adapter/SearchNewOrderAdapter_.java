/*
 * Fills the base adapter's preference, database and context fields from a Context. Both
 * constructors are private and run init_, so the getInstance_ factories are the way to get an
 * instance with its fields already set.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.HelpPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;

public final class SearchNewOrderAdapter_
    extends SearchNewOrderAdapter
{

    private Context context_;
    private Object rootFragment_;

    private SearchNewOrderAdapter_(Context context) {
        context_ = context;
        init_();
    }

    private SearchNewOrderAdapter_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static SearchNewOrderAdapter_ getInstance_(Context context) {
        return new SearchNewOrderAdapter_(context);
    }

    public static SearchNewOrderAdapter_ getInstance_(Context context, Object rootFragment) {
        return new SearchNewOrderAdapter_(context, rootFragment);
    }

    /**
     * Creates new preference wrappers over context_, takes the helper from
     * SQLiteHelper_.getInstance_, and copies context_ into the base field getView uses to build
     * rows.
     */
    private void init_() {
        mHelpPref = new HelpPref_(context_);
        mSettingPref = new SettingPref_(context_);
        mInterfacePref = new InterfacePref_(context_);
        mSQLiteHelper = SQLiteHelper_.getInstance_(context_);
        context = context_;
    }

    /**
     * Replaces the Context and reruns init_, which swaps in new preference wrappers and helper.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
