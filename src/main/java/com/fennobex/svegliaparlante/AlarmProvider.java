package com.fennobex.svegliaparlante;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Stores the alarms in SQLite, one row per alarm (see AlarmNoPro). content://AUTHORITY/alarm lists
 * them, content://AUTHORITY/alarm/ID is one of them. call() copies the alarms into a database
 * file (method "backup") or replaces them by those of such a file ("restore").
 */
public class AlarmProvider extends ContentProvider {

	public static final String AUTHORITY = "com.fennobex.svegliaparlante";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarm");
	public static final String _ID = "_id";
	private static final String TABLE = "alarms";

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		static void createTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "hour INTEGER, minutes INTEGER, year INTEGER, month INTEGER, dayofmonth INTEGER, "
					+ "label TEXT, phrasetxt TEXT, saytime INTEGER, fadeintts INTEGER, repeattts INTEGER, "
					+ "weather INTEGER, city TEXT, degree INTEGER, audiomsg INTEGER, audiofilename TEXT, "
					+ "volumetts INTEGER, pitch REAL, speed REAL, fadein INTEGER, type INTEGER, "
					+ "uri TEXT, filename TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** Selection and arguments for a uri: content://AUTHORITY/alarm/ID stands for its row alone. */
	private static String selection(Uri uri, String selection) {
		return uri.getPathSegments().size() > 1 ? _ID + "=?" : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return uri.getPathSegments().size() > 1 ? new String[] { uri.getLastPathSegment() } : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, selection(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder == null ? _ID : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		if (id < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, selection(uri, selection),
				args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, selection(uri, selection),
				args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	/**
	 * "backup" writes the alarms into a new database file at the path arg, "restore" replaces them
	 * by the alarms of the backup at arg in one transaction. Returns null when it failed, and the
	 * stored alarms are then as they were.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		boolean restore = "restore".equals(method);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		SQLiteDatabase file = null;
		try {
			if (restore) {
				// A file that is no database must not count as corrupt and be deleted.
				file = SQLiteDatabase.openDatabase(arg, null, SQLiteDatabase.OPEN_READONLY
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS, new DatabaseErrorHandler() {
					public void onCorruption(SQLiteDatabase dbObj) {
					}
				});
			} else {
				new File(arg).delete();
				file = SQLiteDatabase.openOrCreateDatabase(arg, null);
				DatabaseHelper.createTable(file);
			}
			SQLiteDatabase to = restore ? db : file;
			Cursor c = (restore ? file : db).query(TABLE, null, null, null, null, null, null);
			to.beginTransaction();
			try {
				to.delete(TABLE, null, null);
				ContentValues v = new ContentValues();
				while (c.moveToNext()) {
					DatabaseUtils.cursorRowToContentValues(c, v);
					to.insertOrThrow(TABLE, null, v);
				}
				to.setTransactionSuccessful();
			} finally {
				to.endTransaction();
				c.close();
			}
		} catch (SQLException e) {
			Log.e("AlarmProvider " + method + " " + arg, e);
			return null;
		} finally {
			if (file != null) {
				file.close();
			}
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return new Bundle();
	}
}
