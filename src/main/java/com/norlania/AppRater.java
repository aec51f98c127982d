/*
 * Asks the user to rate the app in a dialog built in code, and keeps the launch count, the
 * first-launch time and an opt-out flag in SharedPreferences named after the package. appLaunched
 * records each launch and, when asked to, calls showRateDialog. The dialog's rate button calls
 * rateApplication, which sets the opt-out flag and opens StoreUrl. Every method reads the activity
 * from ClawActivityCommon.mActivity, so that field must be set before any of them is called.
 */
package com.norlania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Nornetia.Android.ClawActivityCommon;

/**
 * Dialog to ask user if he or she wants to rate the app. 
 *
 */
public class AppRater 
{
    /**
     * With both thresholds at zero, the checks in appLaunched always pass, so every call with
     * ShowDialog true shows the prompt unless the user has opted out.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;  
    private final static int LAUNCHES_UNTIL_PROMPT = 0; 
    
    private static String StoreUrl = null;
    
	public static void setStoreUrl(String inStoreUrl)
	{
		StoreUrl = inStoreUrl;
	}
	
	/**
	 * Once the user has opted out, this returns before counting, so the counter and the
	 * first-launch time stop changing.
	 */
	public static void appLaunched(boolean ShowDialog)
	{        
		final Activity mActivity = ClawActivityCommon.mActivity;
		SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
		if (prefs.getBoolean("apprater_dont_show_again", false)) { 
			return;
		} 

		SharedPreferences.Editor editor = prefs.edit(); 

		// Increment launch counter
		long launch_count = prefs.getLong("apprater_launch_count", 0) + 1;
		editor.putLong("apprater_launch_count", launch_count); 

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("apprater_first_launch_date", 0); 
		// Zero is the getLong default and means no time is stored yet, so the first launch time is
		// written once and then kept.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("apprater_first_launch_date", date_firstLaunch);
		}

		// Commit changes
		editor.commit();

		// Wait at least n days before opening
		if(ShowDialog == true)
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) { 
			// The day count is turned into milliseconds. With DAYS_UNTIL_PROMPT at 0 the offset is
			// 0 ms, so any time at or after the first launch passes. With 3 days it would be 3 ×
			// 86,400,000 = 259,200,000 ms.
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) { 
				showRateDialog(false); 
			} 
		} 
	} 

	/**
	 * Returns false without showing anything when the user has opted out, unless ShowAnyway is
	 * true. Otherwise it posts the dialog and returns true at once, before the dialog appears.
	 */
	public static boolean showRateDialog(boolean ShowAnyway)
	{
		final Activity mActivity = ClawActivityCommon.mActivity;
		final String appName = mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager()).toString();
		
		final SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
		if (ShowAnyway==false && prefs.getBoolean("apprater_dont_show_again", false))
		{ 
			return false;
		} 

		// The views and the dialog are created inside this Runnable so that runOnUiThread builds
		// them on the UI thread.
		final Runnable rateDialog = new Runnable() {
			public void run() {
				LinearLayout hLinearLayout = new LinearLayout(mActivity);
				hLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				hLinearLayout.setOrientation(LinearLayout.VERTICAL);
				AlertDialog.Builder hBuilder;
				// Build.VERSION.SDK holds the API level as a string. The themed Builder
				// constructor exists only from API 14, so older devices get the plain one.
				if (Integer.parseInt(android.os.Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					hBuilder = new AlertDialog.Builder(mActivity);
				}
				else
				{
					hBuilder = new AlertDialog.Builder(mActivity, 
							AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				}
				hBuilder.setTitle("Rate " + appName);
				hBuilder.setCancelable(false);
				hBuilder.setView(hLinearLayout);
				// The dialog is created before the buttons so that their listeners can capture it
				// and dismiss it.
				final AlertDialog dialog = hBuilder.create();

				final TextView hMessageTextView = new TextView(mActivity);
				hMessageTextView.setText("If you enjoy playing " + appName + ", would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!");
				hMessageTextView.setWidth(240);
				final float hScale = mActivity.getResources().getDisplayMetrics().density;
				// Converts 10 dp to pixels, rounding to nearest: density 2.0 gives (int) 20.5 = 20
				// px.
				final int hPadding = (int) (10 * hScale + 0.5f);
				hMessageTextView.setPadding(hPadding, hPadding, hPadding, hPadding);
				hLinearLayout.addView(hMessageTextView);

				final Button hRateButton = new Button(mActivity);
				hRateButton.setText("Rate " + appName);
				hRateButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						rateApplication();
						dialog.dismiss();
					}
				});		
				hLinearLayout.addView(hRateButton);

				final Button hLaterButton = new Button(mActivity);
				hLaterButton.setText("Remind me later");
				hLaterButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Sets no flag, so the next appLaunched call with ShowDialog true prompts
						// again.
						dialog.dismiss();
					}
				});
				hLinearLayout.addView(hLaterButton);

				final Button hNoButton = new Button(mActivity);
				hNoButton.setText("No, thanks");
				hNoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Sets the same opt-out flag that appLaunched and showRateDialog check.
						SharedPreferences.Editor hEditor = prefs.edit();
						if (hEditor != null) {
							hEditor.putBoolean("apprater_dont_show_again", true);
							hEditor.commit();
						}
						dialog.dismiss();
					}
				});
				hLinearLayout.addView(hNoButton);

				dialog.show();
			}
		};

		mActivity.runOnUiThread(rateDialog); 

		return true;
	}    

	/**
	 * Marks the user as opted out before opening the store, so the prompt never shows again
	 * without ShowAnyway.
	 */
	public static void rateApplication()
	{
		final Activity mActivity = ClawActivityCommon.mActivity;
		final String appPackage = mActivity.getPackageName();
		SharedPreferences prefs = mActivity.getSharedPreferences(appPackage, Context.MODE_PRIVATE);
		
		// if StoreUrl == null - set default, this is depends on application store
		if (StoreUrl == null)
			StoreUrl = "market://details?id=" + appPackage;       

		SharedPreferences.Editor editor = prefs.edit(); 
		if (editor != null) {
			editor.putBoolean("apprater_dont_show_again", true);
			editor.commit();
		}
		
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUrl))); 
	}
}
