/*
 * Routes ContentProvider calls to SQLite through a TableHolder chosen by the subclass's match for
 * each URI, which supplies the table name and adjusts selection, arguments, columns and ordering.
 * The subclass also provides the open helper whose writable database serves every operation.
 */
package com.pridevel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class PrideVelContentProvider extends ContentProvider {

	protected abstract TableHolder match(Uri uri);

	protected abstract SQLiteOpenHelper getSQLiteOpenHelper();

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		TableHolder tableHolder = match(uri);

		return getSQLiteOpenHelper().getWritableDatabase().delete(tableHolder.getTableName(), tableHolder.getSelection(selection), tableHolder.getSelectionArgs(selection, selectionArgs));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		TableHolder tableHolder = match(uri);

		long id = getSQLiteOpenHelper().getWritableDatabase().insert(tableHolder.getTableName(), null, values);

		// The new row id is appended to the holder's URI; SQLiteDatabase.insert returns -1 on
		// failure, so that URI then ends in -1.
		return ContentUris.withAppendedId(tableHolder.getUri(), id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		TableHolder tableHolder = match(uri);

		// query alone tolerates an unmatched URI, returning null instead of a cursor.
		if (tableHolder != null) {
			// A holder with its own SQL runs it directly, ignoring projection, selection,
			// arguments and sort order.
			if(tableHolder.getSql() != null){
				return getSQLiteOpenHelper().getWritableDatabase().rawQuery(tableHolder.getSql(), null);
			}else {
				return getSQLiteOpenHelper().getWritableDatabase().query(tableHolder.getTableName(), tableHolder.getColumns(projection), tableHolder.getSelection(selection),
					tableHolder.getSelectionArgs(selection, selectionArgs), tableHolder.getGroupBy(), tableHolder.getHaving(), tableHolder.getDefaultOrder(sortOrder));
			}
		}

		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		TableHolder tableHolder = match(uri);

		return getSQLiteOpenHelper().getWritableDatabase().update(tableHolder.getTableName(), values, tableHolder.getSelection(selection), tableHolder.getSelectionArgs(selection, selectionArgs));
	}
}
