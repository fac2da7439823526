/*
 * Lists the shop accounts saved in the local database and lets the user switch to one, unbind one
 * or add a new one. afterInject registers the screen with the application and fills the shared
 * users list from a cursor before any view exists; afterViews then attaches the adapter to the
 * list. Each row's click goes through the application object, and unbinding deletes the local
 * record, refreshes the list and posts an unbind request to the server.
 */
package cn.valrolor.shopkeeper;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.ShopUserInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.SwitchAccountListItem;
import cn.valrolor.shopkeeper.view.SwitchAccountListItem_;

import com.pridevel.component.BaseActivity;

import java.util.ArrayList;

public class SwitchAccountActivity extends BaseActivity {
    MainApplication mApp;

    AppPref_ mAppPref;

    InterfacePref_ mInterfacePref;

    ListView mListView;

    WebClientHelper mWebClientHelper;

    SQLiteHelper mSQLiteHelper;

    /**
     * When true, background taps no longer close the screen and destroying it restarts the app.
     */
    Boolean exitToRegister = false;

    /**
     * Backing list for the adapter; update clears and refills it in place.
     */
    ArrayList<ShopUserInfo> users = new ArrayList<>();

    AccountListAdapter mAccountListAdapter = new AccountListAdapter();

    protected class AccountListAdapter extends BaseAdapter {
        public void update() {
            users.clear();
            Cursor cursor = mSQLiteHelper.getShopUsersCursor();
            // A null cursor leaves the list empty, so only the add-account row shows.
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    users.add(new ShopUserInfo().parseCursor(cursor));
                }
                cursor.close();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra row for adding an account: with two saved users the count is 3, and
            // position 2 maps to null in getItem.
            return users.size() + 1;
        }

        @Override
        public ShopUserInfo getItem(int position) {
            return position < users.size() ? users.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwitchAccountListItem item;
            if (convertView == null) {
                item = SwitchAccountListItem_.build(SwitchAccountActivity.this);
                convertView = item;
            } else {
                item = (SwitchAccountListItem) convertView;
            }

            final ShopUserInfo user = getItem(position);
            if (user != null) {
                // The signed-in account matches on pin code; its row gets no handlers, and they
                // are set to null explicitly because a recycled row may still carry the previous
                // row's listeners.
                if (user.getPinCode().equals(mInterfacePref.pinCode().get())) {
                    item.bind(user, true, position);
                    item.setOnClickListener(null);
                    item.findViewById(R.id.account_unbind).setOnClickListener(null);
                } else {
                    item.bind(user, false, position);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SwitchAccountActivity.this.finish();
                            mApp.switchAccount(SwitchAccountActivity.this, user);
                        }
                    });
                    item.findViewById(R.id.account_unbind).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The record is removed and the list reloaded before the server call,
                            // so the row disappears even if the request fails.
                            mSQLiteHelper.deleteShopUser(user.getShopID());
                            update();
                            processLogout(user);
                        }
                    });
                }
            } else {
                item.bind(null, false, position);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SwitchAccountActivity.this.finish();
                        mApp.addNewAccount(SwitchAccountActivity.this);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Runs before the views exist, so the data is loaded first and only shown once afterViews sets
     * the adapter.
     */
    protected void afterInject() {
        mApp.registerActivity(this);
        mAccountListAdapter.update();
    }

    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);

        if(exitToRegister) {
            mApp.restart(this);
        }
        super.onDestroy();
    }

    protected void afterViews() {
        mListView.setAdapter(mAccountListAdapter);
    }

    protected void onBackgroundClick() {
        if (!exitToRegister)
            finish();
    }

    protected void processLogout(ShopUserInfo user) {
        try {
            // Sends the pin code and user id to the unbind-device endpoint; success and failure
            // both end with showProgress(false, null), and a failure is only logged.
            mWebClientHelper.create("shop/unbind-device")
                    .put("pin_code", user.getPinCode())
                    .put("user_id", user.getId())
                    .doPost();

            showProgress(false, null);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "processLogout Exception", e);
            showProgress(false, null);
        }
    }
}
