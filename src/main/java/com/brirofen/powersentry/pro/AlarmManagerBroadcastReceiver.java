/*
 * Receives broadcasts through the Android BroadcastReceiver callback, and onReceive returns
 * without acting on the context or intent it is handed.
 */
package com.brirofen.powersentry.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver 
{
	AppPreferences pref;
	
	Context context1;
	
    @Override
    public void onReceive(final Context context, Intent intent) 
    {      
    }
}
