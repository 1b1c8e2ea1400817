/*
 * Launches the BusSensor activity whenever a registered broadcast arrives.
 */
package com.lordedex.bussensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Intent sendIntent = new Intent (context, BusSensor.class);
					
		// Starting an activity from a non-activity context requires the new-task flag.
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(sendIntent);
	}

}
