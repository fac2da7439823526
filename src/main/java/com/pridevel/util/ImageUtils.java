/*
 * Picks a power-of-two sample size for BitmapFactory decoding, and finds the file path behind an
 * image Uri. getPath first chooses by scheme. For document Uris it then chooses by provider
 * authority. Several branches end in getDataColumn, which asks the content resolver for the DATA
 * column of one row.
 */
package com.pridevel.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class ImageUtils {

	protected ImageUtils() {
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth by reqHeight. The
	 * options must hold outWidth and outHeight from a bounds-only decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		final int height = options.outHeight;

		final int width = options.outWidth;

		int inSampleSize = 1;

		// An image already within the requested size keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;

			final int halfWidth = width / 2;

			// Halving is tested against half the size, so the decoded image never drops below the
			// request. For 4000x3000 to 1000x750, the halves are 2000x1500: at 1 both fit, giving
			// 2; at 2 both fit (1000, 750), giving 4; at 4, 375 < 750 stops. The result is 4,
			// which decodes to 1000x750.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {

				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * The file system path behind a file Uri, a media or downloads content Uri, or a document Uri
	 * from the system picker. Null when no path can be found.
	 */
	public static String getPath(Context context, Uri uri) {

		if (uri == null) {

			return null;
		}

		if ("file".equalsIgnoreCase(uri.getScheme())) {

			return uri.getPath();
		}

		if (!"content".equalsIgnoreCase(uri.getScheme())) {

			return null;
		}

		if (DocumentsContract.isDocumentUri(context, uri)) {

			String docId = DocumentsContract.getDocumentId(uri);

			String authority = uri.getAuthority();

			if ("com.android.externalstorage.documents".equals(authority)) {

				// Ids look like "primary:DCIM/a.jpg"
				String[] split = docId.split(":", 2);

				// An id without a colon splits into one element, so the length check guards
				// split[1]; volumes other than primary give null.
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {

					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}

				return null;
			}

			if ("com.android.providers.downloads.documents".equals(authority)) {

				// A raw: id carries the path itself after its four-character prefix.
				if (docId.startsWith("raw:")) {

					return docId.substring(4);
				}

				// Any other id must be a numeric row id; a non-numeric one yields null instead of
				// throwing.
				try {

					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));

					return getDataColumn(context, contentUri, null, null);

				} catch (NumberFormatException e) {

					return null;
				}
			}

			if ("com.android.providers.media.documents".equals(authority)) {

				// Ids look like "image:42"
				String[] split = docId.split(":", 2);

				Uri contentUri = null;

				if ("image".equals(split[0])) {

					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

				} else if ("video".equals(split[0])) {

					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

				} else if ("audio".equals(split[0])) {

					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				// An unknown media type, or an id with nothing after the colon, gives null.
				if (contentUri == null || split.length < 2) {

					return null;
				}

				// The row id goes in as a selection argument, not into the selection text.
				return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
			}
		}

		// Content Uris that are not documents, and documents from other authorities, are queried
		// as they are.
		return getDataColumn(context, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

		Cursor cursor = null;

		try {

			// Only the DATA column is requested; a null cursor, an empty result or a missing
			// column falls through to null.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {

				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

				if (index != -1) {

					return cursor.getString(index);
				}
			}

		} catch (Exception e) {

			// Query failures are printed and reported as null.
			e.printStackTrace();

		} finally {

			// The cursor is closed on every path, including the return from inside the try.
			if (cursor != null) {

				cursor.close();
			}
		}

		return null;
	}
}
