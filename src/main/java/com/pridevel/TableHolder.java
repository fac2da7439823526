package com.pridevel;

import android.net.Uri;

/**
 * What PrideVelContentProvider needs to run a matched Uri against one table.
 */
public interface TableHolder {

	String getTableName();

	/**
	 * The table's content Uri, the base that inserted row ids are appended to.
	 */
	Uri getUri();

	/**
	 * Raw SQL that replaces the table query when not null.
	 */
	String getSql();

	String[] getColumns(String[] projection);

	String getSelection(String selection);

	String[] getSelectionArgs(String selection, String[] selectionArgs);

	String getGroupBy();

	String getHaving();

	String getDefaultOrder(String sortOrder);
}
