package com.velranix.lg.ms323.screensaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootUpReceiver extends BroadcastReceiver {

	/**
	 * Readers of the extra must use this same key string.
	 */
	public static String KEY_IS_BOOTING = "isBootingKey";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Log the action that triggered this receiver.
		Log.d("BootUpReceiver", "Receiver got action: " + intent.getAction() );
		
		// Create a new intent for launching MainActivity.
		Intent myIntent = new Intent( context, MainActivity.class );
		
		// Add flags to launch the intent as a top level, new task.
		myIntent.setAction( Intent.ACTION_VIEW );
		// Required because this Context is not an Activity; starting an activity from it without
		// FLAG_ACTIVITY_NEW_TASK throws.
		myIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		// Brings an existing MainActivity in the task to the front instead of stacking a second
		// one on top.
		myIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		
		// Specify that we are booting up, and not just resuming the last activity.
		boolean isBooting = true;
		myIntent.putExtra( KEY_IS_BOOTING, isBooting );
		
		// Start the activity.
		context.startActivity( myIntent );
		
    }
    
}
