/*
 * Shows the app's settings menu inside a PopupWindow and switches it between three panels of one
 * content view: the settings list, a sign-in view and a more-apps view. The constructor stores the
 * activity, the localized item labels and a metrics map. setContentView must then be called to
 * bind the list, containers and back button that the other methods use. onItemClick acts on the
 * tag each row carries: it opens a panel, signs out, or starts the feedback, help or EULA screens.
 * onPopupFragmentDisplaying brings the settings panel back to the front each time the popup is
 * about to show.
 */
package com.garrobex.mobile.android.autoblog360.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.Autoblog360Application;
import com.garrobex.mobile.android.autoblog360.R;
import com.garrobex.mobile.android.autoblog360.auth.Autoblog360AccountHelper;
import com.garrobex.mobile.android.autoblog360.ui.Autoblog360Activity;
import com.garrobex.mobile.android.autoblog360.ui.Autoblog360SignInView;
import com.garrobex.mobile.android.autoblog360.ui.DetailsWebViewActivity;
import com.garrobex.mobile.android.autoblog360.ui.EULAWebViewActivity;
import com.garrobex.mobile.android.autoblog360.ui.PremiumExterior360Activity;
import com.garrobex.mobile.android.autoblog360.util.DialogHandler;
import com.garrobex.mobile.android.autoblog360.util.UiUtils;
import com.garrobex.mobile.core.moreapps.MoreAppsEvent;
import com.garrobex.mobile.core.moreapps.MoreAppsEventListener;
import com.garrobex.mobile.core.moreapps.MoreAppsManager;
import com.garrobex.mobile.core.moreapps.MoreAppsView;

import java.util.HashMap;
import java.util.Map;

public class SettingsPopupWindow extends PopupWindow  implements IPopupFragmentCallbacks, AdapterView.OnItemClickListener {

	private static final String TAG = "SettingsPopupWindow";
	private View mView;
	private ListView listView;
	private MySimpleArrayAdapter adapter;
	private ViewGroup signinViewGroup;
	private Autoblog360SignInView mSigninView;
	private View moreAppView;
	private MoreAppsView moreAppsView;
	private View settings_container;
	private View signin_container;
	private View more_apps_container;
	private TextView more_apps_count;
	private TextView mBackToSettingsView;
	private String mMake;
	private String mModel;
	private String mSelectedShowroomId;
	/**
	 * Filled once in the constructor and passed with each help and feedback pageview, so it always
	 * carries the showroom, make and model given at construction.
	 */
	private Map<String, String> mMetricsMap = new HashMap<String, String>();

	public interface SettingsInterface{
		void showHelp();
	}
	
	private Activity activity;
	/**
	 * These localized labels are also the item identifiers: rows are tagged with them and
	 * onItemClick matches tags against them ignoring case.
	 */
	private String SIGN_IN;
	private String SIGN_OUT;
	private String MORE_APPS;
	private String EULA;
	private String FEEDBACK;
	private String HELP;

	public void  setContentView(View 	contentView , boolean isHelpNeeded)
	{
		super.setContentView(contentView);
		this.mView = contentView;
		listView = (ListView)mView.findViewById(R.id.settings_list);

		settings_container = mView.findViewById(R.id.settings_container);
		signin_container = mView.findViewById(R.id.signin_container);

		more_apps_container = mView.findViewById(R.id.more_apps_container);
		more_apps_count = (TextView)mView.findViewById(R.id.moreApps_count);
		
		String[] values = null;
		// The help row is listed only when the caller asks for it. SIGN_IN is always in the array,
		// and getView decides on each draw whether that row reads sign in or sign out.
		if(isHelpNeeded)
		{
			values = new String[] { SIGN_IN ,MORE_APPS, EULA, FEEDBACK, HELP};
		}
		else
		{
			values = new String[] { SIGN_IN ,MORE_APPS, EULA, FEEDBACK};
		}
	
		adapter = new MySimpleArrayAdapter(activity, values);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The list height comes from a fixed dimension resource, not from the number of rows.
		listView.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.settings_popup_list_lg_height);

		mBackToSettingsView = (TextView)mView.findViewById(R.id.back_to_settings_text);
		// Returns from the more-apps or sign-in panel. Their views are removed and dropped, so
		// showMoreApps and showSignIn build fresh ones next time.
		mBackToSettingsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((ViewGroup)moreAppView).removeAllViews();
				signinViewGroup.removeAllViews();
				mSigninView = null;
				signin_container.setVisibility(View.INVISIBLE);

				settings_container.setVisibility(View.VISIBLE);
				more_apps_container.setVisibility(View.INVISIBLE);
				moreAppsView = null;
			}
		});

		// These two holders are filled by showMoreApps and showSignIn, and emptied by the back
		// button and by onPopupFragmentDisplaying.
		moreAppView = mView.findViewById(R.id.moreAppView);
		signinViewGroup = (ViewGroup)mView.findViewById(R.id.signinView);
		
		TextView tv_version = (TextView)mView.findViewById(R.id.setting_version);
		tv_version.setText(getVersion());
	}
	
	public SettingsPopupWindow(Activity activity,String selectedShowroomId, String make, String model) 
	{
		// The PopupWindow itself gets the application context. The activity is kept for resources,
		// account checks and starting activities.
		super(activity.getApplicationContext());
		this.activity = activity;
		SIGN_IN = activity.getString(R.string.settings_signin);
		SIGN_OUT = activity.getString(R.string.settings_signout);
		MORE_APPS =activity.getString(R.string.settings_more_apps_by_aol);
		EULA = activity.getString(R.string.settings_eula);
		FEEDBACK = activity.getString(R.string.settings_send_feedback);
		HELP = activity.getString(R.string.settings_help);
		mMake = make;
		mModel = model;
		mSelectedShowroomId = selectedShowroomId;
		
		mMetricsMap.put("pageType","autoblog360");
		mMetricsMap.put("pageSubType",selectedShowroomId);
		mMetricsMap.put("sdkVer","3.2.3");
		mMetricsMap.put("traffic1",make);
		mMetricsMap.put("traffic2",model);
		mMetricsMap.put("channel","us.autoblog360_app");
		mMetricsMap.put("appFriendlyName","autoblog360");
		mMetricsMap.put("verticalMap","us.auto");
	}

	
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		  private final Context context;
		  private final String[] values;

		  public MySimpleArrayAdapter(Context context, String[] values) {
		    super(context, R.layout.list_black_text, values);
		    this.context = context;
		    this.values = values;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A new row is inflated on every call, so the sign-in state is read again each time
		    // the row is drawn.
		    View rowView = inflater.inflate(R.layout.settings_popup_row, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.list_content);

		    textView.setText(values[position]);
		    textView.setTag(values[position]);
		    
		   // The tag stays the plain SIGN_IN or SIGN_OUT label even when the text adds the user's
		   // display name after two spaces, so onItemClick can still match it.
		   if( values[position].equalsIgnoreCase(SIGN_IN) || values[position].equalsIgnoreCase(SIGN_OUT) )
		   {
			   if(!Autoblog360AccountHelper.isAccountSignedIn(activity))
			   {
				   textView.setText(SIGN_IN);
				   textView.setTag(SIGN_IN);

			   }
			   else
			   {
				   textView.setText(SIGN_OUT+"  "+Autoblog360AccountHelper.getAolUserDisplayName(activity, ""));
				   textView.setTag(SIGN_OUT);
			   }
		   }
		   
		   return rowView;
		  }
		} 
	

	private String getVersion()
	{
		PackageInfo pinfo;
		String versionName;

		try {
			String packageName = activity.getPackageName();
			pinfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			// The text is V followed by the manifest versionName, or NA if the package lookup
			// fails.
			versionName = "V " + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "NA";
		}

		return versionName;
	}
	
	private void showMoreApps()
	{
		settings_container.setVisibility(View.INVISIBLE);
		more_apps_container.setVisibility(View.VISIBLE);

		mBackToSettingsView.setVisibility(View.VISIBLE);

		// A new MoreAppsView is created on every call and added below. The back button and
		// onPopupFragmentDisplaying remove it again.
		moreAppsView = new MoreAppsView(activity, -1,-1,R.style.Theme_Large_Light_solid_white);

		int count = MoreAppsManager.getInstance().getMoreAppsList().size(); 
		
		// While no list has been loaded, a listener fills in the count later, when the manager
		// reports GET_DATA_SUCCESS; otherwise the count is set at once.
		if(count == 0)
		{
			MoreAppsManager.getInstance().addEventListener(new MoreAppsEventListener() {

				@Override
				public boolean onEvent(MoreAppsEvent event) {
					if( event.getType().equalsIgnoreCase("GET_DATA_SUCCESS"))
					{
						int count = MoreAppsManager.getInstance().getMoreAppsList().size(); 
						setMoreAppsCount(count);
					}

					return false;
				}
			});
		}
		else
		{
			setMoreAppsCount(count);
		}
		// The more-apps view is added full width with a fixed height of 700 pixels.
		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 700);
		((ViewGroup)moreAppView).addView(moreAppsView, params);
	}
	
	private void setMoreAppsCount(int count)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(count);

		// Example: 1 gives "1 item", 3 gives "3 items", and 0 or less leaves the label empty.
		if(count > 1)
			sb.append(" items");
		else
			sb.append(" item");


		if(count > 0)
			more_apps_count.setText(sb.toString());
		else
			more_apps_count.setText("");
		
	}
	
	private void showHelp()
	{
		
		// Help goes only to the two activity types that provide it. For any other activity nothing
		// is shown, but the pageview is still recorded.
		if(activity instanceof Autoblog360Activity)
		{
			Autoblog360Activity autoblog360Activity=(Autoblog360Activity)activity;
			autoblog360Activity.showHelp();
		}
		else if(activity instanceof PremiumExterior360Activity)
		{
			PremiumExterior360Activity premiumExterior360Activity=(PremiumExterior360Activity)activity;
			
			premiumExterior360Activity.showHelp();
		}
		
		Autoblog360Application.pageview("help", mMetricsMap);
	}
	
	private void showFeedback()
	{

		// Nothing happens unless feedback is enabled in resources. With no network, only an error
		// dialog with empty handlers is shown.
		if (activity.getResources().getBoolean(R.bool.feedback_enabled) == true) {
			if (!UiUtils.isNetworkConnectionAvailable(activity)){
				UiUtils.showErrorDialog(activity, activity.getString(R.string.no_network_message), new DialogHandler(){

					@Override
					public void cancel() {
					}

					@Override
					public void handleResponse() {
					}
					});
				
			} else {
				
				Autoblog360Application.pageview("feedback", mMetricsMap);
				// A resource flag chooses the target. The in-app web view also receives the make,
				// model and showroom; the other choice is an external ACTION_VIEW of the same URL.
				if(activity.getResources().getBoolean(R.bool.feedback_show_in_webview) == true) {
					Intent intent = new Intent(activity, DetailsWebViewActivity.class);
					intent.putExtra("url", activity.getString(R.string.feedback_url));
					intent.putExtra("make", mMake);
					intent.putExtra("model", mModel);
					intent.putExtra("selectedShowroomId", mSelectedShowroomId);
					activity.startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.feedback_url)));
					activity.startActivity(intent);
				}
			}
		}
	
	}
	
	private void showSignIn()
	{
		settings_container.setVisibility(View.INVISIBLE);
		signin_container.setVisibility(View.VISIBLE);

		mBackToSettingsView.setVisibility(View.VISIBLE);

		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// A fresh sign-in view is built each time; the back button drops the old one and clears
		// mSigninView.
		mSigninView = new Autoblog360SignInView(activity);
		signinViewGroup.addView(mSigninView, params);
		
	}

	/************* Popup Callback functions ****************/

	@Override
	public void onPopupFragmentDisplayed(View view) {
		Log.d(TAG, "Displaying onPopupFragmentDisplayed");
	}

	@Override
	public void onPopupFragmentHidden(View view) {
		Log.d(TAG, "Displaying onPopupFragmentHidden");
	}

	@Override
	public void onPopupFragmentHiding(View view) {
		Log.d(TAG, "Displaying onPopupFragmentHiding");
	}

	@Override
	public void onPopupFragmentDisplaying(View view) {
		Log.d(TAG, "Displaying onPopupFragmentDisplaying");
		
		// If a panel other than the settings list was left open, both panels are emptied and
		// hidden, so the popup reopens on the list.
		if(settings_container.getVisibility() != View.VISIBLE)
		{
			settings_container.setVisibility(View.VISIBLE);
			((ViewGroup)moreAppView).removeAllViews();
			more_apps_container.setVisibility(View.INVISIBLE);
			moreAppsView = null;
			
			signinViewGroup.removeAllViews();
			mSigninView = null;
			signin_container.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
		TextView txtContent = (TextView) v.findViewById(R.id.list_content);
		Log.d(TAG,"Text = "+txtContent.getText().toString());
	
		// Matching uses the tag rather than the shown text, because the sign-out row's text
		// carries the user's name.
		String itemTag = (String)txtContent.getTag();
		
		if(itemTag.equalsIgnoreCase(SIGN_IN))
		{
			//resize popup for signin display
			Autoblog360Application.viewPopup.adjustSize(700, 450, true);
			showSignIn();
		}
		else if(itemTag.equalsIgnoreCase(SIGN_OUT))
		{
			Autoblog360AccountHelper.logoutFromAol(activity);
			// Signing out closes the popup. The row label is worked out again in getView the next
			// time the list draws.
			Autoblog360Application.viewPopup.dismissPopup();
		}
		else if(itemTag.equalsIgnoreCase(FEEDBACK))
		{
			// The popup is dismissed first in every case, even when showFeedback then only shows a
			// dialog or does nothing.
			Autoblog360Application.viewPopup.dismissPopup();
			showFeedback();
		}
		else if(itemTag.equalsIgnoreCase(MORE_APPS))
		{
			// More apps stays inside the popup, swapping panels without dismissing it.
			showMoreApps();
		}
		else if(itemTag.equalsIgnoreCase(HELP))
		{	
			Autoblog360Application.viewPopup.dismissPopup();
			showHelp();
		}
		else if(itemTag.equalsIgnoreCase(EULA))
		{
			// The EULA opens only with a network connection. The popup is dismissed just before
			// the web view activity starts, and it stays open if the error dialog is shown
			// instead.
			if(UiUtils.isNetworkConnectionAvailable(activity))
			{
				Intent intent = new Intent(activity, EULAWebViewActivity.class);
				intent.putExtra("url", activity.getString(R.string.EULA_url));
				Autoblog360Application.viewPopup.dismissPopup();
				activity.startActivity(intent);
			}
			else
			{
				UiUtils.showErrorDialog(activity, activity.getString(R.string.no_network_message), new DialogHandler(){

					@Override
					public void cancel() {
					}

					@Override
					public void handleResponse() {
					}
					});
			}
		}
		
	}
}
