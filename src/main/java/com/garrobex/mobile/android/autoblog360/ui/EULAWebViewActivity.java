package com.garrobex.mobile.android.autoblog360.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garrobex.mobile.android.autoblog360.R;

/**
 * Shows the page named by the "url" extra. The header is made visible once a page finishes
 * loading, and tapping the header closes the activity.
 */
public class EULAWebViewActivity extends BaseActivity {

	private static final String TAG = "EULAWebViewActivity";
	private WebView mWebview;
	public static final String BG_COLOR = "bg_color";
	private RelativeLayout mHeader;
	

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_eula_webview);
		
		mWebview = (WebView) findViewById(R.id.webView);
		int bgColor = getIntent().getIntExtra(BG_COLOR, Color.TRANSPARENT); //values can be passed using the key-value pair
		mWebview.setBackgroundColor(bgColor);
		mHeader = (RelativeLayout) findViewById(R.id.webView_header);
		String url = getIntent().getStringExtra("url");
		
		// With no url nothing loads, so onPageFinished never runs and this code never shows the
		// header.
		if (url != null)
          mWebview.loadUrl(url);
		
		mWebview.setWebViewClient(new WebViewClient(){
			 @Override
			 public void onPageFinished(WebView view, String url) {
				 //header will be enabled only after webview is loaded
				 mHeader.setVisibility(View.VISIBLE);
			 } // end onPageFinished

		});
		
		//set on click listener
		mHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Back steps through the WebView history first and leaves only when there is none.
	 */
	@Override
	public void onBackPressed() {
	    // Check if we're inside an WebView
	    if (mWebview.canGoBack()) {
	        // Navigate backward in the WebView history
	    	mWebview.goBack();
	    } else {
	        super.onBackPressed();
	    }
	}
	

	
}
