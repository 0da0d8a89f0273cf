/*
 * Holds one vehicle make, with its name, icon and featured value as strings, parsed from JSON and
 * stored in table_make. parseAndSaveMakesToDB parses the whole array with one reused instance,
 * then empties the table and bulk-inserts the new rows, so the table holds only the latest list.
 * deleteMakes empties the table on its own.
 */
package com.garrobex.mobile.android.autoblog360.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.garrobex.mobile.android.autoblog360.content.Autoblog360DB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Make extends BaseModel {

	private String mMake;
	private String mIcon;
	private String mFeatured;
	
	
	@Override
	protected void init() {
		// All three fields are cleared, so a value missing from one entry is not taken from the
		// previous entry in the parse loop.
		super.init();
		mMake = null;
		mIcon = null;
		mFeatured = null;
	}

	@Override
	public void updateWithJson(JSONObject makeJsonObject) {
		// The keys make, icon and featured are all required. The first missing one throws
		// JSONException, which is printed, and the later fields keep the null set by init.
		try {
			mMake = makeJsonObject.getString("make");
			mIcon = makeJsonObject.getString("icon");
			mFeatured = makeJsonObject.getString("featured");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveSelfToDB(Context context) {

	}

	public static class DBContract{
		public static final Uri CONTENT_URI_MAKE = Uri.parse("content://com.garrobex.mobile.android.autoblog360/table_make");

		public static final String TABLE_NAME = "table_make";
		public class DBColumns implements BaseColumns {
			public static final String MAKE_MAKE = "make_make";
			public static final String MAKE_ICON = "make_icon";
			public static final String MAKE_FEATURED = "make_featured";

			private DBColumns() {
			}
		}

		public static final String TABLE_CREATE_MAKE = "create table " + TABLE_NAME + " ( " + 
				BaseColumns._ID + " integer primary key, " +
				DBColumns.MAKE_MAKE + " text, " +
				DBColumns.MAKE_ICON + " text, " +
				DBColumns.MAKE_FEATURED + " text, " +
				"base_created_at timestamp, " + 
				"base_updated_at timestamp, " + 
				"base_pending_sync_with_server integer, " +
				"base_pending_sync_action integer, " +
				"base_uuid text" +
				" );";

	}

	private static ContentValues prepareContentValues(Make make){
		ContentValues values = new ContentValues();
		values.put(DBContract.DBColumns.MAKE_MAKE, make.mMake);
		values.put(DBContract.DBColumns.MAKE_ICON, make.mIcon);
		values.put(DBContract.DBColumns.MAKE_FEATURED, make.mFeatured);
		updateWithBaseValues(make, values);

		return values;
	}

	/**
	 * If any entry is not a JSON object, getJSONObject throws before the delete and the existing
	 * rows are kept. An empty array empties the table.
	 */
	public static void parseAndSaveMakesToDB(Context context,JSONArray makes){
		try {
			ArrayList<ContentValues> newMakes = new ArrayList<ContentValues>();
			Make tmpMake = new Make();
			for (int i = 0; i < makes.length(); i++){
				tmpMake.init();
				tmpMake.updateWithJson(makes.getJSONObject(i));
				tmpMake.markSyncComplete();
				ContentValues values = Make.prepareContentValues(tmpMake);
				newMakes.add(values);
			}

			Autoblog360DB db = Autoblog360DB.getDataBase(context);
			// A null selection matches every row, so the stored list is replaced as a whole rather
			// than merged.
			db.delete(DBContract.TABLE_NAME, null, null);
			db.bulkInsert(DBContract.TABLE_NAME, newMakes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void deleteMakes(Context context){
		Autoblog360DB db = Autoblog360DB.getDataBase(context);
		db.delete(DBContract.TABLE_NAME, null, null);
	}
}
