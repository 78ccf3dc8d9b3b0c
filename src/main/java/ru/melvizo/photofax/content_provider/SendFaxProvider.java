/*
 * Exposes one SQLite table of fax send results through the content-provider interface, with a
 * UriMatcher routing only the submitfax path to query, insert, update, delete and getType. Each
 * write notifies SubmitFax.CONTENT_URI, and query registers its cursor on that URI, so open
 * cursors learn of changes. The inner DatabaseHelper creates the table on first database access
 * and rebuilds it empty on an upgrade.
 */
package ru.melvizo.photofax.content_provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import ru.melvizo.photofax.content_provider.FaxContract.SubmitFax;

public class SendFaxProvider extends ContentProvider {

	private static final UriMatcher matcher;
	final String tag = getClass().getSimpleName();
	private DatabaseHelper dbHelper;


	static {
		// Any URI other than authority/submitfax hits no case: query then returns null, insert
		// does nothing, update and delete return 0 and getType returns null.
		matcher = new UriMatcher(0);
		matcher.addURI(FaxContract.AUTHORITY, "submitfax",
				SubmitFax.URI_MATCH);
	}

	@Override
	public boolean onCreate() {
		// Version 4; raising it runs onUpgrade, which drops every stored result. Constructing the
		// helper opens no file; that waits for the first getReadableDatabase or
		// getWritableDatabase call.
		dbHelper = new DatabaseHelper(getContext(), "send_fax_results.db",
				null, 4);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		switch (matcher.match(uri)) {
		case SubmitFax.URI_MATCH:
			result = dbHelper.getReadableDatabase().query(
					SubmitFax.TABLE_NAME, projection, selection,
					selectionArgs, null, null, sortOrder);
			// Lets observers of this cursor reload when insert, update or delete notify
			// SubmitFax.CONTENT_URI.
			result.setNotificationUri(getContext().getContentResolver(),
					SubmitFax.CONTENT_URI);
			break;
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (matcher.match(uri)) {
		case SubmitFax.URI_MATCH:
			// The row id returned by SQLite is discarded, so callers of insert receive null, not
			// the new row's URI.
			dbHelper.getWritableDatabase().insert(SubmitFax.TABLE_NAME,
					null, values);
			getContext().getContentResolver().notifyChange(
					SubmitFax.CONTENT_URI, null);
			break;
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int res = 0;
		switch (matcher.match(uri)) {
		case SubmitFax.URI_MATCH:
			res = dbHelper.getWritableDatabase().delete(
					SubmitFax.TABLE_NAME, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(
					SubmitFax.CONTENT_URI, null);
			break;
		}
		return res;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int result = 0;
		switch (matcher.match(uri)) {
		case SubmitFax.URI_MATCH:
			result = dbHelper.getWritableDatabase().update(
					SubmitFax.TABLE_NAME, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(
					SubmitFax.CONTENT_URI, null);
			break;
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		String result = null;
		switch (matcher.match(uri)) {
		case SubmitFax.URI_MATCH:
			result = SubmitFax.SUBMITFAX_TYPE;
			break;
		}
		return result;
	}

	class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context ctx, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(ctx, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _ID autoincrements; the other columns hold the fax id, cost as text, send action and
			// fail status as integers, and the error message as text.
			db.execSQL("create table " + SubmitFax.TABLE_NAME + " ("
					+ SubmitFax._ID
					+ " integer primary key autoincrement, "
					+ SubmitFax.COLUMN_NAME_FAX_ID + " integer, "
					+ SubmitFax.COLUMN_NAME_COST + " text, "
					+ SubmitFax.COLUMN_NAME_ACTION + " integer, "
					+ SubmitFax.COLUMN_NAME_FAIL + " integer, "
					+ SubmitFax.COLUMN_NAME_MSG + " text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No data migration: the old table and all its rows are dropped, then onCreate builds
			// the current schema.
			db.execSQL("drop table " + SubmitFax.TABLE_NAME);
			onCreate(db);
		}

	}

}
