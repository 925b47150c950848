package com.tallerix.w05.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册: the images in MediaStore, newest first.
 */
public class PhotoUtils {

	/** Never null; empty when there are no images or they can't be read. */
	public static List<PhotoItem> query(Context context) {
		List<PhotoItem> list = new ArrayList<PhotoItem>();
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		// Sorting by DATE_ADDED descending gives the newest image first. The resolver may return
		// null, and that yields the empty list.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null)
			return list;
		try {
			while (cursor.moveToNext()) {
				// Columns are read by position and must stay in projection order: 0 is _ID, 1 is
				// DATA.
				list.add(new PhotoItem(cursor.getInt(0), cursor.getString(1)));
			}
		} finally {
			// The cursor is closed in finally, so an exception while reading does not leave it
			// open.
			cursor.close();
		}
		return list;
	}

	public static class PhotoItem {
		private final int id;
		private final String url;

		PhotoItem(int id, String url) {
			this.id = id;
			this.url = url;
		}

		/** MediaStore id of the image. */
		public int getID() {
			return id;
		}

		/** File path of the image. */
		public String getUrl() {
			return url;
		}
	}
}
