/*
 * Serves a single SQLite table through a ContentProvider. Every call first checks that the URI is
 * the one "contact" path registered with the matcher. It then passes the projection, selection,
 * sort order or values straight to SQLiteDatabase. The helper is made in onCreate, and the
 * database file is opened on the first read or write.
 */
package com.tallerix.w05.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.prireto.w07.p0063.db.ContactLog;
import com.prireto.w07.p0063.db.ContactLog.Contact;

/**
 * Provider behind ContactLog.AUTHORITY: the contactlog table (the phone contacts copy with their
 * call and SMS switches) at content://com.tallerix.w05.data/contact.
 */
public class ContactProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// Only the bare collection path matches; a URI with a row id appended gets NO_MATCH, so
		// checkUri rejects it.
		sUriMatcher.addURI(ContactLog.AUTHORITY, "contact", CONTACTS);
	}

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// contactlog.db at version 1; the table is created only when the file is first made.
			super(context, "contactlog.db", null, 1);
		}

		/**
		 * contact_id is INTEGER so that "contact_id ASC" sorts numerically, in step with the phone
		 * contacts query that BlacklistUtils.toUpdateBlackList merges against.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Call and SMS switches default to TYPE_OFF, so a row inserted without them starts
			// switched off.
			db.execSQL("CREATE TABLE " + Contact.TABLE_NAME + " ("
					+ Contact._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Contact.CONTACT_ID + " INTEGER,"
					+ Contact.NAME + " TEXT,"
					+ Contact.NUMBER + " TEXT,"
					+ Contact.SORT_KEY + " TEXT,"
					+ Contact.CALL_TYPE + " INTEGER DEFAULT " + Contact.TYPE_OFF + ","
					+ Contact.SMS_TYPE + " INTEGER DEFAULT " + Contact.TYPE_OFF + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// No database work happens here, so loading the provider does not touch the file.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	private void checkUri(Uri uri) {
		if (sUriMatcher.match(uri) != CONTACTS) {
			// Any other URI fails with IllegalArgumentException instead of reaching the database.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		// The directory MIME type is used because only the collection URI is accepted.
		return "vnd.android.cursor.dir/vnd.tallerix.contact";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		// No grouping is applied; the caller's selection and sort order go through unchanged.
		return mOpenHelper.getReadableDatabase().query(Contact.TABLE_NAME, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		long rowId = mOpenHelper.getWritableDatabase().insert(Contact.TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which gives null; otherwise the row id is
		// appended, as in .../contact/12.
		return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkUri(uri);
		return mOpenHelper.getWritableDatabase().update(Contact.TABLE_NAME, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		// A null selection deletes every row; the count of removed rows is returned.
		return mOpenHelper.getWritableDatabase().delete(Contact.TABLE_NAME, selection, selectionArgs);
	}
}
