/*
 * Prepares the 360 viewer for one car. It asks the sync helper for image data for the make, model
 * and year, then reads the result through two chained cursor loaders: the image row first and,
 * only after it has data, the hotspot rows. The hotspot result starts downloading six images one
 * at a time through AQuery. Each success in the loaded callback triggers the next download and
 * updates a percentage label. After the sixth image it forwards the URLs, hotspots and feature
 * detail strings to Autoblog360Activity and finishes. Network errors restart once on their own,
 * then through a retry dialog. A sync error event brings up its own retry dialog.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.content.DBCursorLoader;
import com.garrobex.mobile.android.autoblog360.events.ErrorEvent;
import com.garrobex.mobile.android.autoblog360.model.HotSpot;
import com.garrobex.mobile.android.autoblog360.sync.SyncHelper;
import com.garrobex.mobile.android.autoblog360.util.DialogHandler;
import com.garrobex.mobile.android.autoblog360.util.UiUtils;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Random;

public class LoadingActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private final static String TAG = "LoadingActivity";
	/**
	 * The six slots are filled by onLoadFinished in the order front, right, back, left, top,
	 * bottom. The array length drives both the progress figure and the end of the download chain.
	 */
	private String[] mImageUrls = new String[6];
	private AQuery mAQuery;
	/**
	 * This is the index of the next image to download, which also equals the number of images
	 * already downloaded.
	 */
	private int mPosition;
	private List<HotSpot> mHotSpots;
	private RelativeLayout mLoadingLayout;
	private TextView mLoadingTextView;
	private ImageView mLoadingDots;
	private LoaderManager mLoaderManager;
	/**
	 * The two ids tell the shared loader callbacks which query they are handling.
	 */
	private int mImageLoaderId = 5;
	private int mHotSpotLoaderId = 6;
	private TextView mLoadingPercentage;
	private Random mRandom;
	private String mFeatured;
	private String mMoreInfoDetails;
	private String mTestDriveDetails;
	private String mVitalStatsDetails;
	private String mMake;
	private String mModel;
	private String mYear;
	private String mOverviewDetails;
	private String mExteriorDetails;
	private String mFeedbackDetails;
	private String mShareDetails;
	private String mSelectedShowroomId;
	/**
	 * One automatic restart after a network error. Later restarts come only from the dialog and do
	 * not advance the counter.
	 */
	private final int mLoadAttempts = 1; //max one retry
	private int mLoadAttemptCounter = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		
		Intent intent = getIntent();
		mMake = intent.getStringExtra("make");
		mModel = intent.getStringExtra("model");
		mYear = intent.getStringExtra("year");
		mSelectedShowroomId = getIntent().getStringExtra("selectedShowroomId");
		
		//get the urls to be loaded
		SyncHelper.getImagesForModel(this, mMake, mModel, mYear);
		
		mLoadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		mLoadingTextView = (TextView) findViewById(R.id.textView_loading);
		mLoadingDots = (ImageView) findViewById(R.id.imageView_loading_dots);
		mLoadingDots.setBackgroundResource(R.drawable.animation_loading);
		mLoadingPercentage = (TextView) findViewById(R.id.textView_loading_perecentage);
		mLoadingPercentage.setText("0%"); //set 0%, as soon as view is created
		// This is the drawable set two lines above, so animation_loading must be an animation list
		// for the cast to hold.
		AnimationDrawable loadingAnimation = (AnimationDrawable) mLoadingDots.getBackground();
		loadingAnimation.start();
	
		mAQuery = new AQuery(this);
		mLoaderManager = getSupportLoaderManager();
		// Only the image loader starts here; the hotspot loader is started once image data is in.
		mLoaderManager.initLoader(mImageLoaderId, null, this);
		mRandom = new Random();
		
	}
	
	private void loadImage(String  url){
		AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>();
		// Bitmaps are cached to file but not in memory. weakHandler has AQuery call this
		// activity's public method named "loaded", through a weak reference to the activity.
		cb.url(url).type(Bitmap.class).fileCache(true).memCache(false).weakHandler(this, "loaded");
		mAQuery.ajax(cb);
	}

	/**
	 * Callback function when an image is loaded--set scaleup and load the next image
	 */
	public void loaded(String url, Bitmap bitmap, AjaxStatus status){
		
		// A bitmap with any code other than a network error counts as progress. A network error
		// restarts from the first image. Any other result stops the chain.
		if (status.getCode() != AjaxStatus.NETWORK_ERROR && bitmap != null) {
			mPosition++;
			// The figure is the share of images done plus random noise of 0–8, capped at 100.
			// After 3 of 6 images it reads 50 to 58, and after 6 it reads 100.
			int loadingScale = Math
					.min(100,
							(int) (((float) mPosition / mImageUrls.length * 100) + mRandom
									.nextInt(9))); // roundoff to 100 if the random number generated goes beyond
			mLoadingPercentage.setText(loadingScale + "%");
			
			if (mPosition < mImageUrls.length)
				loadImage(mImageUrls[mPosition]);
			else {
				Intent intent = new Intent(LoadingActivity.this, Autoblog360Activity.class);
				intent.putExtra("urls", mImageUrls);
				// mHotSpots is set in the hotspot branch of onLoadFinished before the first
				// download starts.
				intent.putExtra("hotspots", (Parcelable[]) mHotSpots.toArray(new HotSpot[mHotSpots.size()]));
				// The year comes first in this label, unlike the query key below, which puts it
				// last.
				intent.putExtra("car_details", mYear + " " + mMake + " " + mModel);
				intent.putExtra("featured", mFeatured);
				intent.putExtra("vital_stats_details", mVitalStatsDetails);
				intent.putExtra("more_info_details", mMoreInfoDetails);
				intent.putExtra("test_drive_details", mTestDriveDetails);
				intent.putExtra("exterior_details", mExteriorDetails);
				intent.putExtra("overview_details", mOverviewDetails);
				intent.putExtra("feedback_details", mFeedbackDetails);
				intent.putExtra("share_details", mShareDetails);
				intent.putExtra("make", mMake);
				intent.putExtra("model", mModel);
				intent.putExtra("year", mYear);
				intent.putExtra("selectedShowroomId", mSelectedShowroomId);
				startActivity(intent);
				finish();
			}
		}
		else if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
			// With a limit of 1, the first network error restarts from image 0 and the second
			// opens the dialog.
			if (mLoadAttemptCounter < mLoadAttempts) {
				mPosition = 0;
				loadImage(mImageUrls[0]);
				mLoadAttemptCounter++;
			} else {
				UiUtils.showTwoButtonErrorDialog(this, getString(R.string.loading_failed_vehicle_message), new DialogHandler() {
					
					@Override
					public void handleResponse() {
						// The counter is never reset, so after the automatic restart every later
						// network error shows this dialog again.
						mPosition = 0;
						loadImage(mImageUrls[0]); 
					}
					
					@Override
					public void cancel() {
						 finish();
					}
				});
			}		
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		// An id other than the two loader ids returns null.
		DBCursorLoader loader = null;
		//image loader
		if (id == mImageLoaderId) {
			String selection = "image_description = ? ";
			// The key is make, model and year joined by single spaces. It must match the stored
			// description exactly.
			String[] selectionArgs = new String[] { mMake + " " + mModel + " " + mYear };
			loader = new DBCursorLoader(this, "table_image", null, selection, selectionArgs, null, null, null, null);
		}
		//hotspot loader
		else if (id == mHotSpotLoaderId) {
			String selection = "hotspot_description = ? ";
			String[] selectionArgs = new String[] { mMake + " " + mModel + " " + mYear };
			loader = new DBCursorLoader(this, "table_hotspot", null, selection, selectionArgs, null, null, null, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		if (loader.getId() == mImageLoaderId) {
			// Only the first matching row is read.
			if (data.getCount() > 0 && data.moveToFirst()) {
				mImageUrls[0] = data.getString(data.getColumnIndex("image_front"));
				mImageUrls[1] = data.getString(data.getColumnIndex("image_right"));
				mImageUrls[2] = data.getString(data.getColumnIndex("image_back"));
				mImageUrls[3] = data.getString(data.getColumnIndex("image_left"));
				mImageUrls[4] = data.getString(data.getColumnIndex("image_top"));
				mImageUrls[5] = data.getString(data.getColumnIndex("image_bottom"));
				mFeatured = data.getString(data.getColumnIndex("image_featured"));
				// Each details string joins three column values with commas: a URL, an in-webview
				// flag and an enabled flag. Share details instead join the share columns. A null
				// column becomes the text "null".
				mVitalStatsDetails = data.getString(data.getColumnIndex("image_vital_stats_url")) + ","
										+ data.getString(data.getColumnIndex("image_vital_stats_in_webview")) + ","
										 + data.getString(data.getColumnIndex("image_vital_stats_enabled"));
				mMoreInfoDetails = data.getString(data.getColumnIndex("image_more_info_url")) + ","
											+ data.getString(data.getColumnIndex("image_more_info_url_in_webview")) + ","
											+ data.getString(data.getColumnIndex("image_more_info_enabled"));
				mTestDriveDetails = data.getString(data.getColumnIndex("image_test_drive_url")) + ","
											+ data.getString(data.getColumnIndex("image_test_drive_url_in_webview")) + ","
											+ data.getString(data.getColumnIndex("image_test_drive_enabled"));
				mExteriorDetails = data.getString(data.getColumnIndex("image_exterior_spin_url")) + ","
											+ data.getString(data.getColumnIndex("image_exterior_spin_url_in_webview")) + ","
											+ data.getString(data.getColumnIndex("image_exterior_spin_enabled"));
				mOverviewDetails = data.getString(data.getColumnIndex("image_overview_url")) + ","
											+ data.getString(data.getColumnIndex("image_overview_in_webview")) + ","
											+ data.getString(data.getColumnIndex("image_overview_enabled"));
				mFeedbackDetails = data.getString(data.getColumnIndex("image_feedback_url")) + ","
											+ data.getString(data.getColumnIndex("image_feedback_in_webview")) + ","
											+ data.getString(data.getColumnIndex("image_feedback_enabled"));
				mShareDetails = data.getString(data.getColumnIndex("image_share_google")) + ","
											+ data.getString(data.getColumnIndex("image_share_subject")) + ","
											+ data.getString(data.getColumnIndex("image_share_message"));
				// Chaining here guarantees mImageUrls is filled before the hotspot branch starts
				// loading mImageUrls[0].
				mLoaderManager.initLoader(mHotSpotLoaderId, null, this);

			}
			else if (!UiUtils.isNetworkConnectionAvailable(LoadingActivity.this)){
				// With no rows and no network, the animation is replaced by a message. With a
				// network, nothing changes and the loading view stays.
				mLoadingLayout.setVisibility(View.INVISIBLE);
				mLoadingTextView.setVisibility(View.VISIBLE);
				mLoadingTextView.setText(getString(R.string.network_unavailable));
			}
		}
		
		else if (loader.getId() == mHotSpotLoaderId) {
			// The reset gives the download chain a fresh start from the first image.
			mPosition = 0;
			if (data.getCount() > 0) {
				data.moveToFirst();
				// After these two moves the cursor sits before the first row when it is handed to
				// the hotspot factory.
				data.moveToPrevious();
				mHotSpots = HotSpot.createHotSpotsFromCursor(this, data);
				// With no hotspot rows, no download starts and the screen stays on loading.
				loadImage(mImageUrls[0]);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		//No operation.	
	}
	
	/**
	 * The image sync failed, so no rows arrive to start the downloads. The event comes on the
	 * sync's thread, so the dialog is shown from the UI thread; retry asks for the images again.
	 */
	@Subscribe
	public void onErrorEvent(ErrorEvent e) {
		// The code's return value is discarded, so every error shows the same dialog.
		e.getCode();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UiUtils.showTwoButtonErrorDialog(LoadingActivity.this, getString(R.string.loading_failed_vehicle_message), new DialogHandler() {

					@Override
					public void handleResponse() {
						// A retry re-requests the sync only; the loaders already set up stay in
						// place to receive new rows.
						SyncHelper.getImagesForModel(LoadingActivity.this, mMake, mModel, mYear);
					}

					@Override
					public void cancel() {
						finish();
					}
				});
			}
		});
	}

}
