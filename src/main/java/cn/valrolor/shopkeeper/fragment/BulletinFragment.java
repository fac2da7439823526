/*
 * Shows one bulletin and lets the user mark it read. After the views are bound, afterViews fills
 * the title, time and a WebView from the bulletin passed in. Tapping the read button shows
 * progress, posts the bulletin id to the server, marks the bulletin read in the local database,
 * hides progress and backs out of the host screen. In BulletinFragment_ the post runs on a
 * background thread and the finishing step runs on the UI thread.
 */
package cn.valrolor.shopkeeper.fragment;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.valrolor.shopkeeper.BulletinActivity;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.BulletinInfo;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.component.BaseFragment;

public class BulletinFragment extends BaseFragment {
	/**
	 * Set from the fragment arguments before any view exists. afterViews and onReadButtonClicked
	 * do nothing with it when it is null, and the server and database steps are reached only
	 * through that click path.
	 */
	BulletinInfo argBulletinInfo;

	InterfacePref_ mInterfacePref;
	SQLiteHelper mSQLiteHelper;
	Topbar mTopbar;
	TextView mTimeView;
	WebView mWebView;
	Button mReadButton;
	Button mBackButton;
	WebClientHelper mWebClientHelper;

	protected void afterViews() {
		if (null != argBulletinInfo) {
			mTopbar.setTitle(argBulletinInfo.getTitle());
			if (!TextUtils.isEmpty(argBulletinInfo.getPublished())) {
				mTimeView.setText(argBulletinInfo.getPublished());
			}
			mWebView.loadDataWithBaseURL("http://"
					+ mInterfacePref.serverUrl().get(),
					"<head><style>img{max-width:320px !important;}</style></head><body width=320px style=\"word-wrap:break-word;\">"+
						argBulletinInfo.getContent()+"</body>",
					"text/html", "utf-8", null);
		}
		// A bulletin already marked read hides the read button and shows the back button;
		// INVISIBLE keeps the read button's layout space. Otherwise both buttons keep their layout
		// state.
		if (null != argBulletinInfo && argBulletinInfo.getRead() == BulletinInfo.ALREADY_READ) {
			// already read
			mReadButton.setVisibility(View.INVISIBLE);
			mBackButton.setVisibility(View.VISIBLE);
		}
	}
	
	protected void onBack() {
		mTopbar.performBackClick();
	}

	protected void onReadButtonClicked(View view) {
		if (null != argBulletinInfo) {
			showProgress(true, R.string.bulletin_tobe_read, view);
			readBulletinToServerProgress();
		}
	}

	protected void readBulletinToServerProgress() {
		// A failed post is only logged. The finishing step below still runs, so the bulletin is
		// marked read locally even when the post threw.
		try {
			mWebClientHelper
					.create("announcement/read-announcement")
					.put("announcement_id", argBulletinInfo.getId())
					.doPost();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "readBulletinToServerProgress Exception", e);
		}

		readBulletinToServerFinished();
	}

	protected void readBulletinToServerFinished() {
		mSQLiteHelper.readBulletin(argBulletinInfo);
		showProgress(false, null);

		// Backing out happens only when the host is BulletinActivity. In any other host the
		// fragment stays open after progress is hidden.
		if (null != getActivity() && getActivity() instanceof BulletinActivity) {
			getActivity().onBackPressed();
		}
	}
}
