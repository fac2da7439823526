/*
 * Shows the shop's question history in a pull-to-refresh list backed by the local SQLite database.
 * A sync posts a date to the question-history endpoint, writes any returned rows into the database
 * and then reloads the adapter from a database cursor. The adapter always shows the local copy, so
 * the list is still refreshed from local data after a failed sync. When 30 or more questions are
 * shown, a bottom control fetches older ones, using the creation date of the last item. Tapping a
 * question opens QuestionActivity_, and a long press offers deletion, which happens locally first
 * and then on the server.
 */
package cn.valrolor.shopkeeper;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.valrolor.shopkeeper.database.SQLiteHelper;
import cn.valrolor.shopkeeper.database.bean.QuestionInfo;
import cn.valrolor.shopkeeper.modules.CommonResult;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.PushPref_;
import cn.valrolor.shopkeeper.util.FileDirUtils;
import cn.valrolor.shopkeeper.util.Formatter;
import cn.valrolor.shopkeeper.util.WebClientHelper;
import cn.valrolor.shopkeeper.view.QuestionListItem;
import cn.valrolor.shopkeeper.view.QuestionListItem_;
import cn.trinea.android.common.view.DropDownListView;

import com.pridevel.component.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class QuestionsAndNotificationsActivity extends BaseActivity {
	/**
	 * Request code used when opening NewQuestionActivity_ for a result.
	 */
	private static final int NEW_QUESTION_CODE = 240;
	private static final int READ_QUESTION_CODE = 242;

	DropDownListView mDropDownListView;
	MainApplication mApp;
	WebClientHelper mWebClientHelper;
	SQLiteHelper mSQLiteHelper;
	QuestionListAdapter mQuestionListAdapter = new QuestionListAdapter();
	AppPref_ mAppPref;
	PushPref_ mPushPref;

	NotificationManager mNotificationManager;

	protected void afterInject() {
		// Other Q&A screens are closed before this one registers, so only one such activity stays
		// open on the application's list.
		mApp.closeAllQAActivities();
		mApp.registerActivity(this);
		try {
			File myDir = new File(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) + FileDirUtils.getTempDir(this));
			myDir.mkdirs();
			// keeps the media scanner out of the temp dir
			File noMediaFile = new File(FileDirUtils.getPrimaryExternalStorageDir(getApplicationContext()) + FileDirUtils.getTempDir(this) + ".nomedia");
			noMediaFile.createNewFile();
		} catch (Exception e) {
			// Directory or file creation failures are only printed; the screen still opens.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		mApp.unregisterActivity(this);
		super.onDestroy();
	}

	protected void afterViews() {
		mDropDownListView.setDropDownStyle(true); 
		mDropDownListView.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
			@Override
			public void onDropDown() {
				showProgress(true, R.string.loading);
				syncQuestions(null);
                mDropDownListView.onDropDownComplete(getString(R.string.update_at) + Formatter.dateTime.format(new Date()));
			}
		});
		mDropDownListView.setAdapter(mQuestionListAdapter);

		showProgress(true, R.string.loading);
		syncQuestions(null);
	}

	protected void onNewQuestionResult(int resultCode) {
		// Only a successful new-question result triggers a reload; a cancelled one leaves the list
		// as it is.
		if (resultCode == RESULT_OK) {
			showProgress(true, R.string.loading);
			syncQuestions(null);
		}
	}

	protected void refreshQuestions() {
		try {
			mQuestionListAdapter.update();
			mQuestionListAdapter.notifyDataSetChanged();

			// With 30 questions the bottom control shows; with 29 it does not, and the listener
			// set earlier is not removed.
			mDropDownListView.setOnBottomStyle(mQuestionListAdapter.getCount() >= 30);
			if (mQuestionListAdapter.getCount() >= 30) {
				mDropDownListView.setOnBottomListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProgress(true, R.string.loading);
						// load older questions, starting from the last one shown
						syncQuestions(mQuestionListAdapter.getItem(mQuestionListAdapter.getCount()-1).getCreated());
						mDropDownListView.onBottomComplete();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void syncQuestions(String start) {
		try {
			// A null start asks for the newest page; a date asks for questions from that point on.
			// The second argument to syncQuestions is true only for the null case.
			CommonResult result = mWebClientHelper.create("qacenter/get-question-history").put("date", start).doPost(10000);
			if (TextUtils.equals(result.getStatus(), "OK")) {
				JSONArray array = result.getDataArray();
				// An empty or missing data array leaves the database unchanged, but the list is
				// still refreshed.
				if (array != null && array.length() > 0) {
					mSQLiteHelper.syncQuestions(array, start == null);
				}
				syncQuestionsFinished();
			} else if (WebClientHelper.isShopUnavailable(result)) {
				// When the shop is unavailable the list is not refreshed. Only the progress is
				// hidden, and confirming the message unbinds the shop and restarts the app.
				showMessage(result.getErrorMsg(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mApp.unBindShop();
						mApp.restart(QuestionsAndNotificationsActivity.this);
					}
				});
				showProgress(false, null);
			} else {
				// Any other failed status still reloads what is stored locally.
				syncQuestionsFinished();
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "syncQuestions Exception", e);
			syncQuestionsFinished();
		}
	}

	protected void syncQuestionsFinished() {
		refreshQuestions();
		showProgress(false, null);
	}

	void onQuestionListItemClicked(int position) {
		try {
			// Positions are shifted by one, so tapping position 1 opens item 0; the same offset is
			// used for long presses.
			QuestionInfo qi = mQuestionListAdapter.getItem(position-1);
			QuestionActivity_.intent(this).extraQuestionID(qi.getId()).startForResult(READ_QUESTION_CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    void onQuestionListItemLongClicked(int position) {
        final QuestionInfo questionInfo = mQuestionListAdapter.getItem(position-1);
        // Only a question with status 0 can be deleted; any other status gets a notice with no
        // delete action.
        if (questionInfo.getStatus() == 0) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.question_to_delete, questionInfo.getTitle()))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The local row is removed and the list redrawn before the server
                            // call. If that call fails it is only logged, and the question stays
                            // gone locally.
                            mSQLiteHelper.deleteQuestion(questionInfo.getId());
                            mQuestionListAdapter.update();
                            mQuestionListAdapter.notifyDataSetChanged();
                            doDeleteQuestion(questionInfo.getId());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.question_to_not_delete, questionInfo.getTitle()))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

	protected void toNewQuestion() {
		NewQuestionActivity_.intent(this).startForResult(NEW_QUESTION_CODE);
	}
	
    protected void doDeleteQuestion(long qId) {
        try {
            mWebClientHelper.create("qacenter/delete-question")
                    .put("question_id", String.valueOf(qId))
                    .doPost();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "doDeleteQuestion Exception", e);
        }
    }

	protected class QuestionListAdapter extends BaseAdapter {
		ArrayList<QuestionInfo> mQuestions = new ArrayList<QuestionInfo>();
		
		public void update() {
			// Every update rebuilds the whole list from the database; a null cursor leaves it
			// empty.
			mQuestions.clear();
			Cursor cursor = mSQLiteHelper.getQuestionsCursor();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					mQuestions.add(new QuestionInfo().parseCursor(cursor));
				}
				// The cursor is closed once all rows are copied into QuestionInfo objects, so the
				// adapter never holds it open.
				cursor.close();
			}
		}

		@Override
		public int getCount() {
			return mQuestions.size();
		}

		@Override
		public QuestionInfo getItem(int position) {
			return mQuestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses get_id, a different accessor from the getId passed to QuestionActivity_ and
			// used for deletion.
			return mQuestions.get(position).get_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QuestionListItem view;
			if (convertView == null) {
				view = QuestionListItem_.build(QuestionsAndNotificationsActivity.this);
			} else {
				// A recycled row is reused and rebound, so each position's data is set again on
				// every call.
				view = (QuestionListItem) convertView;
			}
			view.bind(getItem(position));
			return view;
		}
		
	}
}
