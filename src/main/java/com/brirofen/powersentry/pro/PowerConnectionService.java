package com.brirofen.powersentry.pro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.text.DateFormat;
import java.util.Date;

/**
 * Listens for the system's power connected and disconnected broadcasts and passes each on to the
 * app as com.powers.power_connect or com.powers.power_disconnect, with the time of the change in
 * "endTime" and the alert text in "remarks". The receiver is registered once, however often the
 * service is started.
 */
public class PowerConnectionService extends Service
{
	private BroadcastReceiver powerReceiver;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (powerReceiver == null)
		{
			powerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					AppPreferences pref = new AppPreferences(getApplicationContext());
					Intent powerIntent;

					if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
					{
						powerIntent = new Intent("com.powers.power_connect");
						powerIntent.putExtra("remarks", CommonUtilities.GetPowerOnMessage(pref));
					}
					else
					{
						powerIntent = new Intent("com.powers.power_disconnect");
						powerIntent.putExtra("remarks", CommonUtilities.GetPowerOffMessage(pref));
					}

					// The same format that CommonUtilities.GetTotalPowerTimeout parses back.
					powerIntent.putExtra("endTime", DateFormat.getDateTimeInstance().format(new Date()));
					sendBroadcast(powerIntent);
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			registerReceiver(powerReceiver, filter);
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (powerReceiver != null)
		{
			unregisterReceiver(powerReceiver);
			powerReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
