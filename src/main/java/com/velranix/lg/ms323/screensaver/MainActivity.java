package com.velranix.lg.ms323.screensaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
		
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Send the request to the MainApplication class for handling.
		super.onActivityResult(requestCode, resultCode, data);
		((MainApplication)getApplicationContext()).finish(this);
	}
	
	@Override
    public void onCreate( Bundle savedInstanceState ) {
		Log.d(TAG, "Got onCreate event." );
        super.onCreate(savedInstanceState);
        // Set a blank layout.
        this.setContentView(R.layout.blank);        
        // Are we currently displaying the video player activity?
        Activity currentActivity = MainApplication.getCurrentActivity();
		// The class comparison matches VideoPlayerActivity exactly, not its subclasses. When the
		// player is current, this instance closes at once, without becoming the current activity
		// or starting the service again.
		if ( currentActivity != null && currentActivity.getClass() == VideoPlayerActivity.class ) {
			// If we already have the VideoPlayerActivity, make sure to give up focus.
			((MainApplication)getApplicationContext()).finish(this);	
		} else {
			// Otherwise, handle the corresponding lifecycle event.
		    ((MainApplication)getApplicationContext()).handleOnCreate(this, savedInstanceState);
		}
    }
    
	@Override
	public void onStop() {
		Log.d(TAG, "Got onStop event.");
		super.onStop();
		// Send the request to the MainApplication class for handling.
		((MainApplication)getApplicationContext()).handleOnStop(this);
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "Got onResume event.");
		super.onResume();
		// Send the request to the MainApplication class for handling.
		((MainApplication)getApplicationContext()).handleOnResume(this);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		Log.d(TAG, "Got onWindowFocusChanged event.");
		super.onWindowFocusChanged(hasFocus);
		((MainApplication)getApplicationContext()).handleOnWindowFocusChanged(this, hasFocus);
		// Launch the screen saver if we gained focus.
		if ( hasFocus ) {
			// Runs on every focus gain, not only the first one, so each return to focus starts the
			// player again.
			launchScreenSaver();
		}
	}	
	
	protected void launchScreenSaver() {
		
		Log.d(TAG, "Lauunching screensaver...");
		
		String filename = "screensaver";
		
		Intent intent = new Intent( this, VideoPlayerActivity.class );
		// CLEAR_TOP removes whatever sits above an existing player in the task. NO_USER_ACTION
		// keeps this launch from counting as a user leaving this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		// Specify settings for the new intent.
		intent.putExtra( "enableActionBar", false );
		intent.putExtra( "enableNavigation", false );
		intent.putExtra( "enableTitle", false );
		intent.putExtra( "filename", filename );
		// Specify that we'd like looping.
		intent.putExtra( "enableLooping", true );
		// Before we launch, make sure to finish the activity, such 
		// that it resets properly whenever it is launched.
		// The code must match the one passed to startActivityForResult below. If no such activity
		// is running, this does nothing.
		MainActivity.this.finishActivity( VideoPlayerActivity.REQUEST_CODE_PLAYBACK );
		// Launch the screen saver activity.
		MainActivity.this.startActivityForResult(intent, VideoPlayerActivity.REQUEST_CODE_PLAYBACK );
	}
	
}
