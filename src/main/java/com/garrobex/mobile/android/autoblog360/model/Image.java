/*
 * Holds one panorama image record: six face image references, a description, a featured value,
 * URL, web-view and enabled settings for several sections, and sharing texts, all kept as strings.
 * parseAndSaveImagesToDB walks a JSON array, reusing one instance that init clears and
 * updateWithJson fills, and turns each entry into a row with prepareContentValues. For each entry
 * it also hands the hotspots, exterior hotspot and exterior 360 arrays to the matching classes,
 * with the image's description as the link key. After the loop, rows that share a new image's
 * description are deleted and the new rows are bulk-inserted into table_image.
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

public class Image extends BaseModel {

	/**
	 * The six face references are kept exactly as the JSON strings and written to text columns.
	 */
	private String mFront;
	private String mBack;
	private String mLeft;
	private String mRight;
	private String mTop;
	private String mBottom;
	/**
	 * The description is also the key that links this image to the rows saved by HotSpot,
	 * ExteriorHotSpot, ExteriorHotSpotOrigin and Exterior360, and it is matched when old image
	 * rows are replaced.
	 */
	private String mDescription;
	private String mFeatured;
	private String mVitalStatsUrl;
	/**
	 * The web-view and enabled settings stay strings: getString returns the JSON's string form
	 * even for a number or boolean, and nothing here converts them.
	 */
	private String mShowVitalStatsInWebView;
	private String mVitalStatsEnabled;
	private String mMoreInfoUrl;
	private String mShowMoreInfoInWebView;
	private String mMoreInfoEnabled;
	private String mTestDriveUrl;
	private String mShowTestDriveInWebView;
	private String mTestDriveEnabled;
	private String mExteriorSpinUrl;
	private String mShowExteriorSpinInWebView;
	private String mExteriorSpinEnabled;
	/**
	 * The video section has no web-view setting; only its url and enabled values are read.
	 */
	private String mVideoUrl;
	private String mVideoEnabled;
	private String mOverviewUrl;
	private String mShowOverviewInWebView;
	private String mOverviewEnabled;
	private String mFeedbackUrl;
	private String mShowFeedbackInWebView;
	private String mFeedbackEnabled;
	/**
	 * Sharing values are read from the share object under the share_google, share_subject and
	 * share_message keys.
	 */
	private String mShareGoogle;
	private String mShareSubject;
	private String mShareMessage;
	
	
	@Override
	protected void init() {
		// Every field is reset to null, so the instance reused in parseAndSaveImagesToDB carries
		// nothing over from the previous entry when a key is missing.
		super.init();
		mFront = null;
		mBack = null;
		mLeft = null;
		mRight = null;
		mTop = null;
		mBottom = null;
		mDescription = null;
		mFeatured = null;
		mVitalStatsUrl = null;
		mShowVitalStatsInWebView = null;
		mVitalStatsEnabled = null;
		mMoreInfoUrl = null;
		mShowMoreInfoInWebView = null;
		mMoreInfoEnabled = null;
		mTestDriveUrl = null;
		mShowTestDriveInWebView = null;
		mTestDriveEnabled = null;
		mExteriorSpinUrl = null;
		mShowExteriorSpinInWebView = null;
		mExteriorSpinEnabled = null;
		mVideoUrl = null;
		mVideoEnabled = null;
		mOverviewUrl = null;
		mShowOverviewInWebView = null;
		mOverviewEnabled = null;
		mFeedbackUrl = null;
		mShowFeedbackInWebView = null;
		mFeedbackEnabled = null;
		mShareGoogle = null;
		mShareSubject = null;
		mShareMessage = null;
	}

	@Override
	public void updateWithJson(JSONObject imageJsonObject) {
		// Every key read here is required. The first missing one throws JSONException, which is
		// printed, and every field after it keeps the null set by init.
		try {
			// The six faces sit two levels down, under images and then image, while all other keys
			// are read from the top-level object or its section objects.
			JSONObject image = imageJsonObject.getJSONObject("images").getJSONObject("image");
			mFront = image.getString("f");
			mBack = image.getString("b");
			mLeft = image.getString("l");
			mRight = image.getString("r");
			mTop = image.getString("u");
			mBottom = image.getString("d");
			
			// desc is read only after all six faces succeed, so a missing face key leaves the
			// description null for this entry.
			mDescription = imageJsonObject.getString("desc");
			mFeatured = imageJsonObject.getString("featured");
			JSONObject vitalstatsJSONObject = imageJsonObject.getJSONObject("vitalstats");
			mVitalStatsUrl = vitalstatsJSONObject.getString("url");
			mShowVitalStatsInWebView = vitalstatsJSONObject.getString("webview");
			mVitalStatsEnabled = vitalstatsJSONObject.getString("enabled");
			JSONObject moreinfoJSONObject = imageJsonObject.getJSONObject("moreinfo");
			mMoreInfoUrl = moreinfoJSONObject.getString("url");
			mShowMoreInfoInWebView = moreinfoJSONObject.getString("webview");
			mMoreInfoEnabled = moreinfoJSONObject.getString("enabled");
			JSONObject testdriveJSONObject = imageJsonObject.getJSONObject("testdrive");
			mTestDriveUrl = testdriveJSONObject.getString("url");
			mShowTestDriveInWebView = testdriveJSONObject.getString("webview");
			mTestDriveEnabled = testdriveJSONObject.getString("enabled");
			JSONObject exteriorspinJSONObject = imageJsonObject.getJSONObject("exteriorspin");
			mExteriorSpinUrl = exteriorspinJSONObject.getString("url");
			mShowExteriorSpinInWebView = exteriorspinJSONObject.getString("webview");
			mExteriorSpinEnabled = exteriorspinJSONObject.getString("enabled");
			JSONObject videoJSONObject = imageJsonObject.getJSONObject("video");
			mVideoUrl = videoJSONObject.getString("url");
			mVideoEnabled = videoJSONObject.getString("enabled");
			JSONObject overviewJSONObject = imageJsonObject.getJSONObject("overview");
			mOverviewUrl = overviewJSONObject.getString("url");
			mShowOverviewInWebView = overviewJSONObject.getString("webview");
			mOverviewEnabled = overviewJSONObject.getString("enabled");
			JSONObject feedbackJSONObject = imageJsonObject.getJSONObject("feedback");
			mFeedbackUrl = feedbackJSONObject.getString("url");
			mShowFeedbackInWebView = feedbackJSONObject.getString("webview");
			mFeedbackEnabled = feedbackJSONObject.getString("enabled");
			JSONObject shareJSONObject = imageJsonObject.getJSONObject("share");
			mShareGoogle = shareJSONObject.getString("share_google");
			mShareSubject = shareJSONObject.getString("share_subject");
			mShareMessage = shareJSONObject.getString("share_message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveSelfToDB(Context context) {

	}
	
	/**
	 * The column name strings define the stored schema. Several differ from their constant names;
	 * for example, the more-info web-view column is image_more_info_url_in_webview. Queries must
	 * use the constants, and changing a string changes the table.
	 */
	public static class DBContract{
		public static final Uri CONTENT_URI_IMAGE = Uri.parse("content://com.garrobex.mobile.android.autoblog360/table_image");

		public static final String TABLE_NAME = "table_image";
		public class DBColumns implements BaseColumns {
			public static final String IMAGE_FRONT = "image_front";
			public static final String IMAGE_BACK = "image_back";
			public static final String IMAGE_LEFT = "image_left";
			public static final String IMAGE_RIGHT = "image_right";
			public static final String IMAGE_TOP = "image_top";
			public static final String IMAGE_BOTTOM = "image_bottom";
			public static final String IMAGE_DESCRIPTION = "image_description";
			public static final String IMAGE_FEATURED = "image_featured";
			public static final String IMAGE_VITAL_STATS_URL = "image_vital_stats_url";
			public static final String IMAGE_SHOW_VITAL_STATS_IN_WEBVIEW = "image_vital_stats_in_webview";
			public static final String IMAGE_VITAL_STATS_ENABLED = "image_vital_stats_enabled";
			public static final String IMAGE_MORE_INFO_URL = "image_more_info_url";
			public static final String IMAGE_SHOW_MORE_INFO_IN_WEBVIEW = "image_more_info_url_in_webview";
			public static final String IMAGE_MORE_INFO_ENABLED = "image_more_info_enabled";
			public static final String IMAGE_TEST_DRIVE_URL = "image_test_drive_url";
			public static final String IMAGE_SHOW_TEST_DRIVE_IN_WEBVIEW = "image_test_drive_url_in_webview";
			public static final String IMAGE_TEST_DRIVE_ENABLED = "image_test_drive_enabled";
			public static final String IMAGE_EXTERIOR_SPIN_URL = "image_exterior_spin_url";
			public static final String IMAGE_SHOW_EXTERIOR_SPIN_IN_WEBVIEW = "image_exterior_spin_url_in_webview";
			public static final String IMAGE_EXTERIOR_SPIN_ENABLED = "image_exterior_spin_enabled";
			public static final String IMAGE_VIDEO_URL = "image_video_url";
			public static final String IMAGE_VIDEO_ENABLED = "image_video_enabled";
			public static final String IMAGE_OVERVIEW_URL = "image_overview_url";
			public static final String IMAGE_SHOW_OVERVIEW_IN_WEBVIEW = "image_overview_in_webview";
			public static final String IMAGE_OVERVIEW_ENABLED = "image_overview_enabled";
			public static final String IMAGE_FEEDBACK_URL = "image_feedback_url";
			public static final String IMAGE_SHOW_FEEDBACK_IN_WEBVIEW = "image_feedback_in_webview";
			public static final String IMAGE_FEEDBACK_ENABLED = "image_feedback_enabled";
			public static final String IMAGE_SHARE_GOOGLE = "image_share_google";
			public static final String IMAGE_SHARE_SUBJECT = "image_share_subject";
			public static final String IMAGE_SHARE_MESSAGE = "image_share_message";

			private DBColumns() {
			}
		}

		/**
		 * The five base_ columns are named by literal strings here rather than by DBColumns
		 * constants.
		 */
		public static final String TABLE_CREATE_IMAGE = "create table " + TABLE_NAME + " ( " + 
				BaseColumns._ID + " integer primary key, " +
				DBColumns.IMAGE_FRONT + " text, " +
				DBColumns.IMAGE_BACK + " text, " +
				DBColumns.IMAGE_LEFT + " text, " +
				DBColumns.IMAGE_RIGHT + " text, " +
				DBColumns.IMAGE_TOP + " text, " +
				DBColumns.IMAGE_BOTTOM + " text, " +
				DBColumns.IMAGE_DESCRIPTION + " text, " +
				DBColumns.IMAGE_FEATURED + " text, " +
				DBColumns.IMAGE_VITAL_STATS_URL + " text, " +
				DBColumns.IMAGE_SHOW_VITAL_STATS_IN_WEBVIEW + " text, " +
				DBColumns.IMAGE_VITAL_STATS_ENABLED + " text, " +
				DBColumns.IMAGE_MORE_INFO_URL + " text, " +
				DBColumns.IMAGE_SHOW_MORE_INFO_IN_WEBVIEW + " text, " +
				DBColumns.IMAGE_MORE_INFO_ENABLED + " text, " +
				DBColumns.IMAGE_TEST_DRIVE_URL + " text, " +
				DBColumns.IMAGE_SHOW_TEST_DRIVE_IN_WEBVIEW + " text, " +
				DBColumns.IMAGE_TEST_DRIVE_ENABLED + " text, " +
				DBColumns.IMAGE_EXTERIOR_SPIN_URL + " text, " +
				DBColumns.IMAGE_SHOW_EXTERIOR_SPIN_IN_WEBVIEW + " text, " +
				DBColumns.IMAGE_EXTERIOR_SPIN_ENABLED + " text, " +
				DBColumns.IMAGE_VIDEO_URL + " text, " +
				DBColumns.IMAGE_VIDEO_ENABLED + " text, " +
				DBColumns.IMAGE_OVERVIEW_URL + " text, " +
				DBColumns.IMAGE_SHOW_OVERVIEW_IN_WEBVIEW + " text, " +
				DBColumns.IMAGE_OVERVIEW_ENABLED + " text, " +
				DBColumns.IMAGE_FEEDBACK_URL + " text, " +
				DBColumns.IMAGE_SHOW_FEEDBACK_IN_WEBVIEW + " text, " +
				DBColumns.IMAGE_FEEDBACK_ENABLED + " text, " +
				DBColumns.IMAGE_SHARE_GOOGLE + " text, " +
				DBColumns.IMAGE_SHARE_SUBJECT + " text, " +
				DBColumns.IMAGE_SHARE_MESSAGE + " text, " +
				"base_created_at timestamp, " + 
				"base_updated_at timestamp, " + 
				"base_pending_sync_with_server integer, " +
				"base_pending_sync_action integer, " +
				"base_uuid text" + " );";

	}
	
	/**
	 * Copies all 31 string fields into their columns, then lets BaseModel's updateWithBaseValues
	 * add its shared values.
	 */
	private static ContentValues prepareContentValues(Image image){
		ContentValues values = new ContentValues();
		values.put(DBContract.DBColumns.IMAGE_FRONT, image.mFront);
		values.put(DBContract.DBColumns.IMAGE_BACK, image.mBack);
		values.put(DBContract.DBColumns.IMAGE_LEFT, image.mLeft);
		values.put(DBContract.DBColumns.IMAGE_RIGHT, image.mRight);
		values.put(DBContract.DBColumns.IMAGE_TOP, image.mTop);
		values.put(DBContract.DBColumns.IMAGE_BOTTOM, image.mBottom);
		values.put(DBContract.DBColumns.IMAGE_DESCRIPTION, image.mDescription);
		values.put(DBContract.DBColumns.IMAGE_FEATURED, image.mFeatured);
		values.put(DBContract.DBColumns.IMAGE_VITAL_STATS_URL, image.mVitalStatsUrl);
		values.put(DBContract.DBColumns.IMAGE_SHOW_VITAL_STATS_IN_WEBVIEW, image.mShowVitalStatsInWebView);
		values.put(DBContract.DBColumns.IMAGE_VITAL_STATS_ENABLED, image.mVitalStatsEnabled);
		values.put(DBContract.DBColumns.IMAGE_MORE_INFO_URL, image.mMoreInfoUrl);
		values.put(DBContract.DBColumns.IMAGE_SHOW_MORE_INFO_IN_WEBVIEW, image.mShowMoreInfoInWebView);
		values.put(DBContract.DBColumns.IMAGE_MORE_INFO_ENABLED, image.mMoreInfoEnabled);
		values.put(DBContract.DBColumns.IMAGE_TEST_DRIVE_URL, image.mTestDriveUrl);
		values.put(DBContract.DBColumns.IMAGE_SHOW_TEST_DRIVE_IN_WEBVIEW, image.mShowTestDriveInWebView);
		values.put(DBContract.DBColumns.IMAGE_TEST_DRIVE_ENABLED, image.mTestDriveEnabled);
		values.put(DBContract.DBColumns.IMAGE_EXTERIOR_SPIN_URL, image.mExteriorSpinUrl);
		values.put(DBContract.DBColumns.IMAGE_SHOW_EXTERIOR_SPIN_IN_WEBVIEW, image.mShowExteriorSpinInWebView);
		values.put(DBContract.DBColumns.IMAGE_EXTERIOR_SPIN_ENABLED, image.mExteriorSpinEnabled);
		values.put(DBContract.DBColumns.IMAGE_VIDEO_URL, image.mVideoUrl);
		values.put(DBContract.DBColumns.IMAGE_VIDEO_ENABLED, image.mVideoEnabled);
		values.put(DBContract.DBColumns.IMAGE_OVERVIEW_URL, image.mOverviewUrl);
		values.put(DBContract.DBColumns.IMAGE_SHOW_OVERVIEW_IN_WEBVIEW, image.mShowOverviewInWebView);
		values.put(DBContract.DBColumns.IMAGE_OVERVIEW_ENABLED, image.mOverviewEnabled);
		values.put(DBContract.DBColumns.IMAGE_FEEDBACK_URL, image.mFeedbackUrl);
		values.put(DBContract.DBColumns.IMAGE_SHOW_FEEDBACK_IN_WEBVIEW, image.mShowFeedbackInWebView);
		values.put(DBContract.DBColumns.IMAGE_FEEDBACK_ENABLED, image.mFeedbackEnabled);
		values.put(DBContract.DBColumns.IMAGE_SHARE_GOOGLE, image.mShareGoogle);
		values.put(DBContract.DBColumns.IMAGE_SHARE_SUBJECT, image.mShareSubject);
		values.put(DBContract.DBColumns.IMAGE_SHARE_MESSAGE, image.mShareMessage);
		
		updateWithBaseValues(image, values);
		return values;
	}

	/**
	 * An empty array deletes nothing from table_image and inserts nothing, because deletion is
	 * driven by the new rows. The child saves are skipped too.
	 */
	public static void parseAndSaveImagesToDB(Context context,JSONArray images){
		try {
			ArrayList<ContentValues> newImages = new ArrayList<ContentValues>();
			Image tmpImage = new Image();
			for (int i = 0; i < images.length(); i++){
				// init runs on each pass, so keys missing from this entry do not inherit values
				// from the previous image.
				tmpImage.init();
				tmpImage.updateWithJson(images.getJSONObject(i));
				tmpImage.markSyncComplete();
				ContentValues values = Image.prepareContentValues(tmpImage);
				newImages.add(values);
				
				// Child rows are saved inside the loop, one image at a time, each under that
				// image's description. A missing hotspots, exthotspots or exterior360 array throws
				// JSONException and ends the whole method. The child rows of earlier entries then
				// stay saved, while no image row is written.
				HotSpot.parseAndSaveHotSpotsToDB(context, images.getJSONObject(i).getJSONArray("hotspots"), tmpImage.mDescription);
				ExteriorHotSpot.parseAndSaveExteriorHotSpotsToDB(context, images.getJSONObject(i).getJSONArray("exthotspots"), tmpImage.mDescription);
				// The same exthotspots array is given to both ExteriorHotSpot and
				// ExteriorHotSpotOrigin.
				ExteriorHotSpotOrigin.parseAndSaveExteriorHotSpotOriginsToDB(context, images.getJSONObject(i).getJSONArray("exthotspots"), tmpImage.mDescription);
				Exterior360.parseAndSaveExterior360ToDB(context, images.getJSONObject(i).getJSONArray("exterior360"), tmpImage.mDescription);
			}

			Autoblog360DB db = Autoblog360DB.getDataBase(context);
			String selection = DBContract.DBColumns.IMAGE_DESCRIPTION + " = ? ";
			// Each image's old rows, found by its description, are deleted before the insert.
			for (ContentValues values : newImages) {
				// Two new images with the same description cause the same delete twice, and both
				// new rows are still inserted.
				String[] whereArgs = new String[]{ values.getAsString(DBContract.DBColumns.IMAGE_DESCRIPTION) };
				db.delete(DBContract.TABLE_NAME, selection, whereArgs);
			}
			// The insert runs after all deletes, so a row added now cannot be removed by a later
			// delete in the same call.
			db.bulkInsert(DBContract.TABLE_NAME, newImages);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
