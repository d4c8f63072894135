/*
 * Shows a screen whose version label reads "v" followed by the installed package's version name.
 * It sits under a custom action bar titled "About Us", and tapping the bar's back area finishes
 * the activity.
 */
package com.brirofen.powersentry.pro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version; the bar's back control closes it.
 */
public class AboutUs extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		// setUpActionBar uses getSupportActionBar() without a null check, so the activity's theme
		// must provide an action bar.
		setUpActionBar();

		// If the package lookup throws, the stack trace is printed and the label shows only "v".
		String versionName = "v";
		try
		{
			versionName += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.txtVersion)).setText(versionName);
	}

	private void setUpActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// The shared action-bar layout is inflated with no parent; setCustomView below attaches it
		// to the bar.
		View mCustomView = LayoutInflater.from(this).inflate(R.layout.layout_actionbar, null);
		((TextView) mCustomView.findViewById(R.id.lblActionBarTitle)).setText("About Us");

		RelativeLayout viewBack = (RelativeLayout) mCustomView.findViewById(R.id.viewBack);
		viewBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// The back area is made visible here because this screen has somewhere to go back to.
		viewBack.setVisibility(View.VISIBLE);

		// Home and title are turned off above, so the inflated view is the only content, and it
		// appears only once custom display is enabled.
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setElevation(0);
	}
}
