/*
 * Shows the answers to one question in a list. The constructor takes a cursor over that question's
 * answers from the database helper. CursorAdapter then calls newView to build new rows and
 * bindView to refill reused ones, and each parses the current cursor row into an AnswerInfo. Every
 * row built is kept so destroy can release them all at once.
 */
package cn.valrolor.shopkeeper.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.database.bean.AnswerInfo;
import cn.valrolor.shopkeeper.view.AnswerListItem;
import cn.valrolor.shopkeeper.view.AnswerListItem_;

import java.util.ArrayList;

public class AnswerListAdapter extends CursorAdapter {

	/**
	 * Every row view built by newView; they are held until destroy releases and forgets them.
	 */
	private ArrayList<AnswerListItem> mAnswerListItems = new ArrayList<AnswerListItem>();

	public AnswerListAdapter(Context context, long question_code) {
		// The true flag is CursorAdapter's auto-requery switch, so the list reloads when the
		// cursor's data changes.
		super(context, SQLiteHelper_.getInstance_(context).getAnswerCursor(
				question_code), true);
	}

	/**
	 * 不再使用时调用,销毁所有已创建的列表项
	 */
	public void destroy() {
		for (AnswerListItem v : mAnswerListItems) {
			v.destroy();
		}
		mAnswerListItems.clear();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Only rows of the expected item type are refilled; any other view is left as it is.
		if (view instanceof AnswerListItem) {
			((AnswerListItem) view).bind(new AnswerInfo().parseCursor(cursor));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		AnswerListItem v = AnswerListItem_.build(context).bind(
				new AnswerInfo().parseCursor(cursor));
		// The contains check keeps each view in the list only once, so destroy calls destroy once
		// per row.
		if (!mAnswerListItems.contains(v))
			mAnswerListItems.add(v);
		return v;
	}

}
