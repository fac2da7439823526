/*
 * Shows bulletins loaded from the local database, either as a list or one at a time. afterInject
 * registers the activity with the application and loads the bulletins (only unread ones when
 * extraOnlyUnread is set) before the views exist. afterViews then shows either the list or the
 * first bulletin. Every switch stores the new fragment in currentFragment, which onResume puts
 * back into the container. Pressing back either returns to the list or steps to the next bulletin.
 */
package cn.valrolor.shopkeeper;

import android.util.Log;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.BulletinInfo;
import cn.valrolor.shopkeeper.fragment.BulletinFragment_;
import cn.valrolor.shopkeeper.fragment.BulletinListFragment;
import cn.valrolor.shopkeeper.fragment.BulletinListFragment_;

import com.pridevel.component.BaseFragment;
import com.pridevel.component.BaseFragmentActivity;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.NonConfigurationInstance;

import java.util.ArrayList;

@EActivity(R.layout.activity_bulletin)
public class BulletinActivity extends BaseFragmentActivity {

    @App
    MainApplication mApp;

    /**
     * Both extras keep these defaults when the launching intent does not carry them.
     */
    @Extra
    boolean extraOnlyUnread = false;
    @Extra
    boolean extraShowList   = true;

    /**
     * Marked to survive configuration changes together with the current position.
     */
    @NonConfigurationInstance
    ArrayList<BulletinInfo> mBulletins = new ArrayList<>();
    @NonConfigurationInstance
    int mCurrentBulletinPosition = 0;

    @Bean
    SQLiteHelper mSQLiteHelper;

    private BaseFragment currentFragment = null;

    @AfterInject
    protected void afterInject(){
        Log.e("Bulletin", "afterInject: ");
        mApp.registerActivity(this);
        mBulletins = mSQLiteHelper.getBulletinInfo(extraOnlyUnread);
    }
    @Override
    protected void onDestroy() {
        mApp.unregisterActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Puts the last shown fragment back on resume; if the commit throws
            // IllegalStateException, the activity is finished.
            if (currentFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, currentFragment).commit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            finish();
        }
    }
    @AfterViews
    protected void afterViews(){
        Log.e("Bulletin", "afterViews: ");
        if ( extraShowList ) {
            showBulletinList();
        } else {
            showBulletin(0);
        }
    }

    public void showBulletinList() {
        currentFragment  = BulletinListFragment_.builder().argBulletins(mBulletins).build();
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, currentFragment).commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showBulletin ( int position ) {
        // A position outside the list finishes the activity. With 3 bulletins, position 3 closes
        // the screen, and an empty list with extraShowList false finishes straight from
        // afterViews.
        if ( position >= 0 && position < mBulletins.size() ) {
            currentFragment  = BulletinFragment_.builder().argBulletinInfo(mBulletins.get(position)).build();
            // Saved so that onBackPressed can step to the following bulletin.
            mCurrentBulletinPosition = position;
            try {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, currentFragment).commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if ( extraShowList ) {
            // In list mode, back leaves only when the first attached fragment is the list; from a
            // single bulletin it returns to the list instead.
            if ( getSupportFragmentManager().getFragments().size() > 0 && getSupportFragmentManager().getFragments().get(0) instanceof BulletinListFragment  ) {
                super.onBackPressed();
            } else {
                showBulletinList();
            }
        } else {
            // Without the list, back moves to the next bulletin, and showBulletin finishes once
            // the position passes the end.
            showBulletin( mCurrentBulletinPosition + 1 );
        }
    }
}
