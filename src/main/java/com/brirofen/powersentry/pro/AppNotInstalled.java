/*
 * Screen that asks the user to install the app whose package is CommonUtilities.appPackageName.
 * onCreate loads the layout, opens AppPreferences, replaces the action bar with a custom titled
 * view and then wires the install button. The button first tries a market: link so a store app can
 * handle it, and falls back to the Play Store web page only when no activity accepts that link.
 */
package com.brirofen.powersentry.pro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AppNotInstalled extends AppCompatActivity 
{
	int selectedTab;
	
	Button btnInstall;

	AppPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView (R.layout.app_not_installed);		

		pref = new AppPreferences (getApplicationContext());

		// Runs after setContentView so the action bar belongs to the inflated layout. initView
		// comes next because findViewById only finds views once the layout is set.
		setUpActionBar();
		
		initView();
	}

	private void setUpActionBar()
	{
		// for action bar setup
		ActionBar actionBar = getSupportActionBar();

		// Hiding the home icon and default title leaves the custom view set below as the only
		// content in the bar.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater mInflater = LayoutInflater.from(this);

		// Inflated with no parent because the action bar takes ownership of the view when
		// setCustomView is called.
		View mCustomView = mInflater.inflate(R.layout.layout_actionbar, null);
		TextView lblActionBarTitle = (TextView) mCustomView.findViewById(R.id.lblActionBarTitle);

		RelativeLayout viewBack = (RelativeLayout)mCustomView.findViewById(R.id.viewBack);

		viewBack.setOnClickListener(new View.OnClickListener() 
		{

            @Override
	            public void onClick(View v) 
	            {
					finish();
	            }
		});

		// The back area is hidden, so its finish() listener cannot fire on this screen even though
		// it is attached.
		viewBack.setVisibility(View.GONE);

		lblActionBarTitle.setText("Install Power Sentry App");

		actionBar.setCustomView(mCustomView);
		// The custom view is shown only once this flag is enabled, after setCustomView has
		// supplied it.
		actionBar.setDisplayShowCustomEnabled(true);

		// Zero elevation removes the shadow line under the action bar.
		actionBar.setElevation(0);
	}

	private void initView()
	{
		btnInstall = (Button) findViewById(R.id.btnInstall);
		btnInstall.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{	
				try 
			    {
			        // A market: URI opens the installed store app directly. When nothing handles
			        // it, startActivity throws ActivityNotFoundException and the catch retries
			        // with the web URL for the same package.
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CommonUtilities.appPackageName)));
			    } 
			    catch (ActivityNotFoundException anfe) 
			    {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + CommonUtilities.appPackageName)));
			    }
			}
		});
	}

}
