/*
 * Runs the account sign-in inside the app's popup. The view inflates a login layout and shows a
 * loading indicator. When there is no network it shows an error panel whose button opens the
 * device settings. Otherwise it hands its web view to a login helper, which reports back through
 * three callbacks. A successful login saves the returned account data, and success or error both
 * dismiss the popup held in a static field of the application class.
 */
package com.garrobex.mobile.android.autoblog360.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360AccountHelper;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360LoginHelper;
import com.garrobex.mobile.android.autoblog360.model.Autoblog360AccountData;
import com.garrobex.mobile.android.autoblog360.util.ConnectionDetector;

/**
 * A UI element for allowing the user to sign in with their account credentials
 * 
 */
public class Autoblog360SignInView extends RelativeLayout implements
		Autoblog360LoginHelper.AolLoginListener {
	@SuppressWarnings("unused")
	private static final String TAG = "Autoblog360SignInView";

	@Override
	public String toString() {
		return "AolSignInView";
	}

	private Context mContext;

	private WebView mWebView;

	// bar that is on show during the loading process
	private View mAuthLoadingView;
	//layout that is shown if there is an error loading the login page.
	private View mErrorstateView;

	public Autoblog360SignInView(Context context) {
		super(context);
		init(context);
	}

	public Autoblog360SignInView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Autoblog360SignInView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context ctx) {
		// All three constructors pass through here, so creating this view with any context that is
		// not a FragmentActivity, such as an application context, fails immediately.
		if (!(ctx instanceof FragmentActivity)) {
			throw new RuntimeException(
					"context passed to Autoblog360SignInView is not a FragmentActivity");
		}

		mContext = ctx;

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this view as the root attaches the inflated layout as its children, so the
		// lookups below search this view's own tree.
		View signinView = inflater.inflate(R.layout.activity_aol_login, this);

		mWebView = (WebView) signinView.findViewById(R.id.auth_webview);
		mAuthLoadingView = signinView
				.findViewById(R.id.auth_loading_view);
		mErrorstateView = signinView
				.findViewById(R.id.main_error_view);

		// The indicator stays visible until onLoginPageLoaded hides it, and the error panel stays
		// hidden unless the network check fails.
		mAuthLoadingView.setVisibility(View.VISIBLE);
		mErrorstateView.setVisibility(View.INVISIBLE);
		
		//check network first
		ConnectionDetector cd = new ConnectionDetector(mContext);
		boolean isNetworkAvailable = cd.isConnectingToInternet();
		if (!isNetworkAvailable)
		{
			mAuthLoadingView.setVisibility(View.INVISIBLE);
			mErrorstateView.setVisibility(View.VISIBLE);
			// The settings button is only wired on the offline path, the one path where the error
			// panel is made visible.
			mErrorstateView.findViewById(R.id.check_your_settings_2).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(Settings.ACTION_SETTINGS)); 
					
				}
			});
		}
		else
		{
		
		// This view is registered as the listener, so the results come back only through the
		// callbacks below. The helper is not kept in a field once start is called.
		Autoblog360LoginHelper loginHelper = new Autoblog360LoginHelper(mContext, mWebView, this);
		loginHelper.start();
		}
	}

	@Override
	public void onLoginSuccess(String accessToken, String loginId,
			String displayName, int expiresIn, String refreshToken) {
		Autoblog360AccountData accountData = new Autoblog360AccountData(accessToken, loginId,
				displayName, expiresIn, refreshToken);
		// getContext() here is the same context that init stored in mContext.
		Autoblog360AccountHelper.securelySaveAccountInfo(getContext(), accountData);

		closeSignInPopup();
	}

	@Override
	public void onLoginError(String errorCode, String errorDescription) {
		// The error code and description are not used: the popup closes as it does on success, but
		// nothing is saved.
		closeSignInPopup();
	}

	@Override
	public void onLoginPageLoaded() {
		mAuthLoadingView.setVisibility(View.INVISIBLE);
	}

	private void closeSignInPopup()
	{
		// The view closes through the static popup reference on the application class rather than
		// removing itself.
		Autoblog360Application.viewPopup.dismissPopup();

	}
	
}
