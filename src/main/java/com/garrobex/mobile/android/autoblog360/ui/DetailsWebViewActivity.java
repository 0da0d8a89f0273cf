/*
 * Shows a page from the url extra in a WebView scaled to part of the screen, tinted with the
 * bg_color extra and topped by a close button. In onCreate, the activity builds a base metrics map
 * from the make, model and showroom extras. Its WebViewClient catches every navigation. Links
 * without the tracking marker load in the same view. Links with the marker are reported as
 * analytics events or page views. Two configured URLs close the activity. Back walks the WebView
 * history before leaving the screen.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DetailsWebViewActivity extends BaseActivity {

	private static final String TAG = "DetailsWebViewActivity";
	private WebView mWebview;
	public static final String URL = "url";
	public static final String BG_COLOR = "bg_color";
	public static final String	WIDE_VIEWPORT = "wide_viewport";
	private ImageButton mClose;
	
	private Map<String, String> mMetricsMap = new HashMap<String, String>();
	private String mMake; 
	private String mModel; 
	private String mSelectedShowroomId; 
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_details_webview);
		
		mWebview = (WebView) findViewById(R.id.webView);
		
		// With no extra, the colour is transparent, so the filter below leaves the background
		// unchanged.
		int bgColor = getIntent().getIntExtra(BG_COLOR, Color.TRANSPARENT);
		
		mMake = getIntent().getStringExtra("make");
		mModel = getIntent().getStringExtra("model");
		mSelectedShowroomId = getIntent().getStringExtra("selectedShowroomId");
		
		mWebview.setBackgroundColor(bgColor);
		Drawable bg = (findViewById(R.id.root)).getBackground();
		// SRC_ATOP tints the root background with the same colour given to the web view so they
		// match. The root layout must have a background drawable, or getBackground returns null
		// here.
		bg.setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
		
		//metrics params
		mMetricsMap.put("pageType", "autoblog360");
		// These three values are whatever the intent carried and may be null; HashMap stores null
		// values without complaint.
		mMetricsMap.put("pageSubType", mSelectedShowroomId);
		mMetricsMap.put("sdkVer", "3.2.3");
		mMetricsMap.put("traffic1", mMake);
		mMetricsMap.put("traffic2", mModel);
		mMetricsMap.put("channel", "us.autoblog360_app");
		mMetricsMap.put("appFriendlyName", "autoblog360");
		mMetricsMap.put("verticalMap", "us.auto");

		
		
		WebSettings settings = mWebview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(true);
		boolean isWideViewport = getIntent().getBooleanExtra(WIDE_VIEWPORT, false);
		settings.setUseWideViewPort(isWideViewport);
		
		mWebview.setWebChromeClient(new WebChromeClient() {
			 
			   @Override
			   public boolean onJsAlert(WebView view, String url, String message,
			     JsResult result) {
			    // Returning false leaves the alert to the WebView's default handling.
			    return false;
			   }
		});
		
		mWebview.setWebViewClient(new WebViewClient(){
			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				  if (!url.contains(getString(R.string.omni_url))){
					  mWebview.loadUrl(url);
				  }

				String decodedURL = null;
				String[] omniPageName = null;
				
				try {
					// The encoding name comes from a string resource. The decoded form is used
					// only for extracting the page name.
					decodedURL = URLDecoder.decode(url, getString(R.string.web_encoding));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// The decoded URL is split on the marker, and the page name is the part after it.
				// For a marker M, "aMresearch" splits into ["a", "research"]. split treats the
				// marker text as a regular expression.
				if (url.contains(getString(R.string.omni_url)))
				omniPageName = decodedURL.split(getString(R.string.omni_url));
				
				//omniture tracking
				if (url.contains(getString(R.string.omni_url))){
					//research and best deal pages are tracked as events, the rest as page views
					if (omniPageName[1].equalsIgnoreCase(getString(R.string.omni_research)) || omniPageName[1].equalsIgnoreCase(getString(R.string.omni_best_deal))){
						// A copy is used so interactionName and pageName stay out of mMetricsMap,
						// which later page views reuse as it is.
						Map<String, String> metricsMap = new HashMap<String, String>();
						metricsMap.putAll(mMetricsMap);
						metricsMap.put("interactionName", omniPageName[1]);
						metricsMap.put("pageName", "more info");
						Autoblog360Application.event("event1", metricsMap);
					}
					else 
					Autoblog360Application.pageview(omniPageName[1], mMetricsMap);
				}
				
			    // Both exit checks run after the loading and tracking above, so a matching URL may
			    // be loaded or tracked and then close the activity.
			    if(url.equalsIgnoreCase(getResources().getString(R.string.test_drive_show_360_url)))
			    {
			    	finish();
			    }
			    
				if (url.equalsIgnoreCase(getResources().getString(
						R.string.test_drive_show_login_url))) {
					// The static flag is set before finish, so it already reads true when this
					// activity closes.
					Autoblog360Application.mDidUserTryToSignIn = true;
					finish();
				}
				
				// An ordinary link was loaded above and the tracking URL is never loaded, so the
				// WebView loads neither itself.
				return true;

			 }
		});
		
		Autoblog360Application.setUpTestDriveCookie();
		String url = getIntent().getStringExtra(URL);
		mWebview.loadUrl(url);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float arbitraryRatio = 2.4f;
		// The height is 2.4/3, or 0.8, of the screen height, and the width is scaled by the same
		// factor. On a 1080×1920 screen the height is 1536 and the width 864, which keeps the
		// screen's aspect ratio.
		int newHeight = (int) (((float)(dm.heightPixels)) * arbitraryRatio / 3);
		float screenRatio = ((float)newHeight) / ((float) (dm.heightPixels));
		int newWidth = (int) (dm.widthPixels * screenRatio);
	
		mWebview.getLayoutParams().width = newWidth;
		mWebview.getLayoutParams().height = newHeight;
		
		// The margin equals the close button drawable's intrinsic width, leaving room around the
		// page for the button. The cast requires the web view's parent to be a FrameLayout.
		int margin = getResources().getDrawable(R.drawable.selector_close_rounded).getIntrinsicWidth();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebview.getLayoutParams();
		params.setMargins(margin, margin, margin, margin);
		
		mClose = (ImageButton) findViewById(R.id.imageButton_popup_close);
		mClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
	
		});


	}

	@Override
	public void onBackPressed() {
	    // Check if we're inside an WebView
	    if (mWebview.canGoBack()) {
	        // Navigate backward in the WebView history
	    	mWebview.goBack();
	    } else {
	        // Only when the WebView has no history left does back close the activity.
	        super.onBackPressed();
	    }
	}
}
