/*
 * Holds one point of interest on a panorama. It is read from a JSON object, stored as a row of
 * table_hotspot, and passed between components as a Parcelable. parseAndSaveHotSpotsToDB reuses
 * one instance per array entry: init clears it, the caller's description is set, updateWithJson
 * fills the rest, and prepareContentValues turns it into a row for a delete-then-bulk-insert keyed
 * on that description. createFromCursor and createHotSpotsFromCursor rebuild instances from query
 * rows, and writeToParcel and readFromParcel must keep the same field order. The screen position
 * arrives only through the setters, and collidesWith tests a touch point against it.
 */
package com.garrobex.mobile.android.autoblog360.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.garrobex.mobile.android.autoblog360.content.Autoblog360DB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSpot extends BaseModel implements Parcelable{

	private String mName;
	/**
	 * Filled from the JSON key "spots" and stored in the hotspot_spots column.
	 */
	private String mFrames;
	/**
	 * Parsed from the JSON "ath" and "atv" strings as floats; these are the only real columns in
	 * the table.
	 */
	private float mFaceX;
	private float mFaceY;
	/**
	 * The screen position is set only through the setters. It is neither stored in the table nor
	 * written to a parcel, so a newly built or unparceled instance has 0 in all three until the
	 * setters run.
	 */
	private float mScreenX;
	private float mScreenY;
	private float mScreenZ;
	/**
	 * Comes from the caller of parseAndSaveHotSpotsToDB, not from the JSON. Image passes its own
	 * description here, so it links these rows to their image and is the key matched when they are
	 * replaced.
	 */
	private String mDescription;
	private String mHotspotDescription;
	private String mTitle;
	private String mType;
	private String mUrl;
	
	/**
	 * Half the side of the square hit box used by collidesWith, in the same units as the screen
	 * coordinates.
	 */
	public static final float SCALE_FACTOR = 30;
	
	public HotSpot(){
	}
	
	public HotSpot(Parcel source) {
		readFromParcel(source);
		
	}

	@Override
	protected void init() {
		// Only the text fields are cleared; the face coordinates keep the previous values until
		// updateWithJson overwrites them.
		super.init();
		mName = null;
		mFrames = null;
		mDescription = null;
		mHotspotDescription = null;
		mTitle = null;
		mType = null;
		mUrl = null;
	}

	@Override
	public void updateWithJson(JSONObject hotspotJsonObject) {
		// The keys name, spots, ath and atv are required. A missing one throws JSONException,
		// which is printed here and leaves every later field unassigned; a non-numeric ath or atv
		// throws NumberFormatException, which is not caught.
		try {
			mName = hotspotJsonObject.getString("name");
			mFrames = hotspotJsonObject.getString("spots");
			mFaceX = Float.parseFloat(hotspotJsonObject.getString("ath"));
			mFaceY = Float.parseFloat(hotspotJsonObject.getString("atv"));
			
			// The four optional keys are checked with has(), so an absent key leaves its field as
			// init left it, which is null in the parse loop.
			if (hotspotJsonObject.has("desc")) {
				mHotspotDescription = hotspotJsonObject.getString("desc");
			}
			
			if (hotspotJsonObject.has("title")) {
				mTitle = hotspotJsonObject.getString("title");
			}
			
			if (hotspotJsonObject.has("type")) {
				mType = hotspotJsonObject.getString("type");
			}
			
			if (hotspotJsonObject.has("url")) {
				mUrl = hotspotJsonObject.getString("url");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveSelfToDB(Context context) {

	}

	public static class DBContract{
		public static final Uri CONTENT_URI_HOTSPOT = Uri.parse("content://com.garrobex.mobile.android.autoblog360/table_hotspot");

		public static final String TABLE_NAME = "table_hotspot";
		public class DBColumns implements BaseColumns {
			public static final String HOTSPOT_NAME = "hotspot_name";
			public static final String HOTSPOT_SPOTS = "hotspot_spots";
			public static final String HOTSPOT_ATH = "hotspot_ath";
			public static final String HOTSPOT_ATV = "hotspot_atv";
			public static final String HOTSPOT_DESCRIPTION = "hotspot_description";
			public static final String HOTSPOT_HOTSPOT_DESCRIPTION = "hotspot_hotspot_description";
			public static final String HOTSPOT_TITLE = "hotspot_title";
			public static final String HOTSPOT_TYPE = "hotspot_type";
			public static final String HOTSPOT_URL = "hotspot_url";

			private DBColumns() {
			}
		}

		public static final String TABLE_CREATE_HOTSPOT = "create table " + TABLE_NAME + " ( " + 
				BaseColumns._ID + " integer primary key, " +
				DBColumns.HOTSPOT_NAME + " text, " +
				DBColumns.HOTSPOT_SPOTS + " text, " +
				DBColumns.HOTSPOT_ATH + " real, " +
				DBColumns.HOTSPOT_ATV + " real, " +
				DBColumns.HOTSPOT_DESCRIPTION + " text, " +
				DBColumns.HOTSPOT_HOTSPOT_DESCRIPTION + " text, " +
				DBColumns.HOTSPOT_TITLE + " text, " +
				DBColumns.HOTSPOT_TYPE + " text, " +
				DBColumns.HOTSPOT_URL + " text, " +
				"base_created_at timestamp, " + 
				"base_updated_at timestamp, " + 
				"base_pending_sync_with_server integer, " +
				"base_pending_sync_action integer, " +
				"base_uuid text" +
				" );";

	}

	/**
	 * Maps each stored field onto its column, leaving out the screen position, then lets
	 * BaseModel's updateWithBaseValues add its shared values to the same map.
	 */
	private static ContentValues prepareContentValues(HotSpot hotspot){
		ContentValues values = new ContentValues();
		values.put(DBContract.DBColumns.HOTSPOT_NAME, hotspot.mName);
		values.put(DBContract.DBColumns.HOTSPOT_SPOTS, hotspot.mFrames);
		values.put(DBContract.DBColumns.HOTSPOT_ATH, hotspot.mFaceX);
		values.put(DBContract.DBColumns.HOTSPOT_ATV, hotspot.mFaceY);
		values.put(DBContract.DBColumns.HOTSPOT_DESCRIPTION, hotspot.mDescription);
		values.put(DBContract.DBColumns.HOTSPOT_HOTSPOT_DESCRIPTION, hotspot.mHotspotDescription);
		values.put(DBContract.DBColumns.HOTSPOT_TITLE, hotspot.mTitle);
		values.put(DBContract.DBColumns.HOTSPOT_TYPE, hotspot.mType);
		values.put(DBContract.DBColumns.HOTSPOT_URL, hotspot.mUrl);
		updateWithBaseValues(hotspot, values);

		return values;
	}

	/**
	 * Entries are parsed into a list first, and the delete and bulk insert run only after every
	 * getJSONObject call succeeds, so a non-object entry leaves the table untouched. An empty
	 * array still deletes the old rows for this description and inserts none.
	 */
	public static void parseAndSaveHotSpotsToDB(Context context,JSONArray hotspots, String description){
		try {
			ArrayList<ContentValues> newHotspots = new ArrayList<ContentValues>();
			HotSpot tmpHotspot = new HotSpot();
			for (int i = 0; i < hotspots.length(); i++){
				// init must run before the description is set, because it clears mDescription
				// along with the other text fields.
				tmpHotspot.init();
				tmpHotspot.mDescription = description;
				tmpHotspot.updateWithJson(hotspots.getJSONObject(i));
				tmpHotspot.markSyncComplete();
				ContentValues values = HotSpot.prepareContentValues(tmpHotspot);
				newHotspots.add(values);
			}

			Autoblog360DB db = Autoblog360DB.getDataBase(context);
			String selection = DBContract.DBColumns.HOTSPOT_DESCRIPTION + " = ? ";
			String[] whereArgs = new String[]{ description };
			// Old rows for this description are deleted before the insert, so loading the same
			// image again replaces its hotspots instead of adding a second set.
			db.delete(DBContract.TABLE_NAME, selection, whereArgs);
			db.bulkInsert(DBContract.TABLE_NAME, newHotspots);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads only the row the cursor is on and does not move it; the _id and base_ columns are not
	 * read back.
	 */
	public static HotSpot createFromCursor(Context context, Cursor cursor){
		HotSpot tmpHotSpot = new HotSpot();
		tmpHotSpot.mName = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_NAME));
		tmpHotSpot.mFrames = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_SPOTS));
		tmpHotSpot.mFaceX = cursor.getFloat(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_ATH));
		tmpHotSpot.mFaceY = cursor.getFloat(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_ATV));
		tmpHotSpot.mDescription = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_DESCRIPTION));
		tmpHotSpot.mHotspotDescription = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_HOTSPOT_DESCRIPTION));
		tmpHotSpot.mTitle = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_TITLE));
		tmpHotSpot.mType = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_TYPE));
		tmpHotSpot.mUrl = cursor.getString(cursor.getColumnIndex(DBContract.DBColumns.HOTSPOT_URL));
		return tmpHotSpot;
	}

	/**
	 * Starts from the cursor's current position, so a fresh cursor that sits before the first row
	 * yields every row. The cursor is not closed here.
	 */
	public static List<HotSpot> createHotSpotsFromCursor(Context context, Cursor cursor){
		List<HotSpot> hotSpots = new ArrayList<HotSpot>();
		while (cursor.moveToNext()){
			HotSpot tmpHotSpot = HotSpot.createFromCursor(context, cursor);
			hotSpots.add(tmpHotSpot);
		}
		return hotSpots;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nine fields in a fixed order that readFromParcel must repeat exactly; reordering
	 * either side shifts every value that follows.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mFrames);
		dest.writeFloat(mFaceX);
		dest.writeFloat(mFaceY);
		dest.writeString(mDescription);
		dest.writeString(mHotspotDescription);
		dest.writeString(mTitle);
		dest.writeString(mType);
		dest.writeString(mUrl);
	}
	
	private void readFromParcel(Parcel source){
		mName = source.readString();
		mFrames = source.readString();
		mFaceX = source.readFloat();
		mFaceY = source.readFloat();
		mDescription = source.readString();
		mHotspotDescription = source.readString();
		mTitle = source.readString();
		mType = source.readString();
		mUrl = source.readString();
		
	}

	/**
	 * Android uses this to rebuild HotSpot objects and arrays from a parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<HotSpot> CREATOR = new Parcelable.Creator<HotSpot>() {

		@Override
		public HotSpot createFromParcel(Parcel source) {
			return new HotSpot(source);
		}

		@Override
		public HotSpot[] newArray(int size) {
			return new HotSpot[size];
		}
	};
	
	public float getFaceX() {
		return mFaceX;
	}
	
	public float getFaceY() {
		return mFaceY;
	}
	
	public void setScreenX(float screenX) {
		mScreenX = screenX;
	}
	
	public void setScreenY(float screenY) {
		mScreenY = screenY;
	}
	
	public void setScreenZ(float screenZ) {
		mScreenZ = screenZ;
	}
	
	public String getFrames() {
		return mFrames;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getHotspotDescription() {
		return mHotspotDescription;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Returns false for any point while mScreenZ is 1 or more. Otherwise the bounds are inclusive:
	 * with the hotspot at screen (100, 200), a touch at (130, 170) hits, while (131, 200) or (100,
	 * 169) misses.
	 */
	public boolean collidesWith(float x, float y) {
		if(mScreenZ >= 1) {
			return false;
		}
		
		if(x>= mScreenX-SCALE_FACTOR && x<=mScreenX+SCALE_FACTOR  && y >= mScreenY-SCALE_FACTOR && y<= mScreenY+SCALE_FACTOR) {
			return true;
		} 
		return false;
		
	}
}
