/*
 * Keeps a single SQLite database of eight related tables behind a process-wide singleton, and ties
 * each table name to a content URI so that readers hear about changes. Callers get the instance
 * from getDataBase and then use query, insert, update, delete or bulkInsert, which all open the
 * inner helper's readable or writable database. Each write path calls
 * notifyChangeToRespectiveObserver with the table name. query attaches the same table's URI to the
 * cursor it returns, so observers of that URI can re-query. The helper creates all eight tables on
 * first open and drops and recreates them when DB_VERSION rises.
 */
package com.garrobex.mobile.android.autoblog360.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrobex.mobile.android.autoblog360.model.Exterior360;
import com.garrobex.mobile.android.autoblog360.model.ExteriorHotSpot;
import com.garrobex.mobile.android.autoblog360.model.ExteriorHotSpotOrigin;
import com.garrobex.mobile.android.autoblog360.model.HotSpot;
import com.garrobex.mobile.android.autoblog360.model.Image;
import com.garrobex.mobile.android.autoblog360.model.Make;
import com.garrobex.mobile.android.autoblog360.model.Model;
import com.garrobex.mobile.android.autoblog360.model.Showroom;

import java.util.ArrayList;

public class Autoblog360DB {

	private static final String TAG = "Autoblog360DB";

	private Autoblog360DBHelper mAutoblog360DBHelper;
	/**
	 * Lazily created by the first getDataBase call and then reused for the life of the process.
	 */
	private static Autoblog360DB mAutoblog360DB;
	private static final String DB_NAME = "autoblog360.db";
	private static final int DB_VERSION = 2;
	/**
	 * Kept only to reach the ContentResolver that sends and registers change notifications.
	 */
	private Context mContext;

	private Autoblog360DB() {

	}

	private Autoblog360DB(Context context) {
		mAutoblog360DBHelper = new Autoblog360DBHelper(context);
		mContext = context;
	}

	/**
	 * Only the first caller's context is stored; later calls get the same instance and their
	 * context argument is ignored.
	 */
	public static Autoblog360DB getDataBase(Context context) {
		if (mAutoblog360DB == null) {
			mAutoblog360DB = new Autoblog360DB(context);
		}
		return mAutoblog360DB;
	}

	public SQLiteDatabase getSQLiteWritableDB() {
		return mAutoblog360DBHelper.getWritableDatabase();
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return query(null, table, columns, selection, selectionArgs, groupBy,
				having, orderBy, limit);
	}

	/**
	 * The cursor comes from the readable database, and a notification URI is then picked by exact
	 * table name. A table outside the eight mapped names gets no URI, so its cursor is not told
	 * about changes.
	 */
	public Cursor query(String uniqueUriId, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		SQLiteDatabase db = mAutoblog360DBHelper.getReadableDatabase();
		Cursor cursor = db.query(table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
		setAppropriateNotificationUri(uniqueUriId, table, cursor);
		return cursor;
	}

	/**
	 * Raw queries get no notification URI, so change notifications never reach their cursors.
	 */
	public Cursor rawQuery(String query, String[] selectionArgs) {
		SQLiteDatabase db = mAutoblog360DBHelper.getReadableDatabase();
		return db.rawQuery(query, selectionArgs);
	}

	public long insert(String table, String nullColumnHack,
			ContentValues values) {
		return insert(null, table, nullColumnHack, values);
	}

	public long insert(String uniqueUriId, String table, String nullColumnHack,
			ContentValues values) {
		SQLiteDatabase db = mAutoblog360DBHelper.getWritableDatabase();
		long rowID = db.insert(table, nullColumnHack, values);
		// SQLiteDatabase.insert returns -1 on failure, so observers are notified only when a row
		// was actually written.
		if (rowID > 0) {
			notifyChangeToRespectiveObserver(uniqueUriId, table);
		}
		return rowID;
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return update(null, table, values, whereClause, whereArgs);
	}

	public int update(String uniqueUriId, String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		SQLiteDatabase db = mAutoblog360DBHelper.getWritableDatabase();
		int affectedRows = db.update(table, values, whereClause, whereArgs);
		// When no row matches the where clause, the count is 0 and no notification is sent.
		if (affectedRows > 0) {
			notifyChangeToRespectiveObserver(uniqueUriId, table);
		}
		return affectedRows;
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return delete(null, table, whereClause, whereArgs);
	}

	public int delete(String uniqueUriId, String table, String whereClause,
			String[] whereArgs) {
		SQLiteDatabase db = mAutoblog360DBHelper.getWritableDatabase();
		int affectedRows = db.delete(table, whereClause, whereArgs);
		// Unlike insert and update, this notifies observers even when zero rows were deleted.
		notifyChangeToRespectiveObserver(uniqueUriId, table);
		return affectedRows;
	}

	/**
	 * A null where clause deletes every row, so this empties all eight tables. It calls db.delete
	 * directly, which skips notifyChangeToRespectiveObserver, so open cursors are not told about
	 * the wipe.
	 */
	public void clear() {

		SQLiteDatabase db = mAutoblog360DBHelper.getWritableDatabase();

		db.delete("table_make", null, null);
		db.delete("table_showroom", null, null);
		db.delete("table_model", null, null);
		db.delete("table_image", null, null);
		db.delete("table_hotspot", null, null);
		db.delete("table_exterior_hotspot", null, null);
		db.delete("table_exterior_360", null, null);
		db.delete("table_exterior_hotspot_origin", null, null);

	}

	/**
	 * Maps a table name to its content URI and sends notifyChange with no observer argument. A
	 * name outside the eight cases sends nothing.
	 */
	private void notifyChangeToRespectiveObserver(String uniqueUriId,
			String table) {
		if ("table_make".equals(table)) {
			mContext.getContentResolver().notifyChange(
					Make.DBContract.CONTENT_URI_MAKE, null);
		} else if ("table_model".equals(table)) {
			mContext.getContentResolver().notifyChange(
					Model.DBContract.CONTENT_URI_MODEL, null);
		} else if ("table_image".equals(table)) {
			mContext.getContentResolver().notifyChange(
					Image.DBContract.CONTENT_URI_IMAGE, null);
		} else if ("table_hotspot".equals(table)) {
			mContext.getContentResolver().notifyChange(
					HotSpot.DBContract.CONTENT_URI_HOTSPOT, null);
		} else if ("table_exterior_hotspot".equals(table)) {
			mContext.getContentResolver().notifyChange(
					ExteriorHotSpot.DBContract.CONTENT_URI_EXTERIOR_HOTSPOT,
					null);
		} else if ("table_exterior_360".equals(table)) {
			mContext.getContentResolver().notifyChange(
					Exterior360.DBContract.CONTENT_URI_EXTERIOR_360, null);
		} else if ("table_exterior_hotspot_origin".equals(table)) {
			mContext.getContentResolver().notifyChange(
					ExteriorHotSpotOrigin.DBContract.CONTENT_URI_EXTERIOR_HOTSPOT_ORIGIN,
					null);
		} else if ("table_showroom".equals(table)) {
			mContext.getContentResolver().notifyChange(
					Showroom.DBContract.CONTENT_URI_SHOWROOM, null);
		}
	}

	/**
	 * Uses the same table-to-URI mapping as notifyChangeToRespectiveObserver. The two must stay in
	 * step, or a cursor would listen on a URI that writes never notify.
	 */
	private void setAppropriateNotificationUri(String uniqueUriId,
			String table, Cursor cursor) {
		if ("table_make".equals(table)) {
			cursor.setNotificationUri(mContext.getContentResolver(),
					Make.DBContract.CONTENT_URI_MAKE);
		} else if ("table_model".equals(table)) {
			cursor.setNotificationUri(mContext.getContentResolver(),
					Model.DBContract.CONTENT_URI_MODEL);
		} else if ("table_image".equals(table)) {
			cursor.setNotificationUri(mContext.getContentResolver(),
					Image.DBContract.CONTENT_URI_IMAGE);
		} else if ("table_hotspot".equals(table)) {
			cursor.setNotificationUri(mContext.getContentResolver(),
					HotSpot.DBContract.CONTENT_URI_HOTSPOT);
		} else if ("table_exterior_hotspot".equals(table)) {
			cursor.setNotificationUri(mContext.getContentResolver(),
					ExteriorHotSpot.DBContract.CONTENT_URI_EXTERIOR_HOTSPOT);
		} else if ("table_exterior_360".equals(table)) {
			cursor.setNotificationUri(mContext.getContentResolver(),
					Exterior360.DBContract.CONTENT_URI_EXTERIOR_360);
		} else if ("table_exterior_hotspot_origin".equals(table)) {
			cursor.setNotificationUri(mContext.getContentResolver(),
					ExteriorHotSpotOrigin.DBContract.CONTENT_URI_EXTERIOR_HOTSPOT_ORIGIN);
		} else if ("table_showroom".equals(table)) {
			cursor.setNotificationUri(mContext.getContentResolver(),
					Showroom.DBContract.CONTENT_URI_SHOWROOM);
		}

	}

	/**
	 * SQLiteOpenHelper runs onCreate when the file is first opened and runs onUpgrade when the
	 * stored version is lower than DB_VERSION.
	 */
	private class Autoblog360DBHelper extends SQLiteOpenHelper {

		public Autoblog360DBHelper(Context context) {
			// A null CursorFactory makes queries return the platform's default cursor type.
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			// Create table make
			sqLiteDatabase
					.execSQL(Make.DBContract.TABLE_CREATE_MAKE);

			// Create showroom table
			sqLiteDatabase
					.execSQL(Showroom.DBContract.TABLE_CREATE_SHOWROOM);

			// Create table model
			sqLiteDatabase
					.execSQL(Model.DBContract.TABLE_CREATE_MODEL);

			// Create table image
			sqLiteDatabase
					.execSQL(Image.DBContract.TABLE_CREATE_IMAGE);

			// Create table hotspot
			sqLiteDatabase
					.execSQL(HotSpot.DBContract.TABLE_CREATE_HOTSPOT);

			// Create table exterior hotspot
			sqLiteDatabase
					.execSQL(ExteriorHotSpot.DBContract.TABLE_CREATE_EXTERIOR_HOTSPOT);

			// Create table exterior 360
			sqLiteDatabase
					.execSQL(Exterior360.DBContract.TABLE_CREATE_EXTERIOR_360);

			// Create table exterior hotspot origin
			sqLiteDatabase
					.execSQL(ExteriorHotSpotOrigin.DBContract.TABLE_CREATE_EXTERIOR_HOTSPOT_ORIGIN);
		}

		/**
		 * Every upgrade drops all eight tables and rebuilds them through onCreate, whatever
		 * oldVersion and newVersion are, so all stored rows are lost. A table added to onCreate
		 * needs a matching drop here, or it survives upgrades while the others are reset.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
				int newVersion) {
			// Drop every table and recreate the schema from scratch
			sqLiteDatabase.execSQL("drop table if exists table_make");
			sqLiteDatabase.execSQL("drop table if exists table_model");
			sqLiteDatabase.execSQL("drop table if exists table_showroom");
			sqLiteDatabase.execSQL("drop table if exists table_hotspot");
			sqLiteDatabase.execSQL("drop table if exists table_exterior_hotspot");
			sqLiteDatabase.execSQL("drop table if exists table_exterior_hotspot_origin");
			sqLiteDatabase.execSQL("drop table if exists table_exterior_360");
			sqLiteDatabase.execSQL("drop table if exists table_image");
			onCreate(sqLiteDatabase);
			
		}

	}

	public void bulkInsert(String table,
			ArrayList<ContentValues> contentValuesList) {
		bulkInsert(null, table, contentValuesList);
	}

	/**
	 * All rows share one transaction, so they commit together. An insert that returns -1 does not
	 * throw, so it does not roll back the others. An exception thrown in the loop skips
	 * setTransactionSuccessful, so every row is rolled back.
	 */
	public void bulkInsert(String uniqueUriId, String table,
			ArrayList<ContentValues> contentValuesList) {
		SQLiteDatabase db = mAutoblog360DBHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues contentValues : contentValuesList) {
				db.insert(table, null, contentValues);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// This runs in finally, so observers are notified even after a rollback, and it
			// happens once per batch rather than once per row.
			notifyChangeToRespectiveObserver(uniqueUriId, table);
		}
	}

}
