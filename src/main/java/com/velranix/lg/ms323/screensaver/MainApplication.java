package com.velranix.lg.ms323.screensaver;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import com.velranix.screensaver.ScreenSaverService;

/**
 * Handles MainActivity's lifecycle events and holds the wake lock, keyguard lock and current
 * activity in static fields, so they outlive any single activity instance.
 */
public class MainApplication extends Application {
	
    /**
     * 30000 ms is 30 s. It is written to the system screen-off timeout on every resume, which
     * needs permission to write system settings.
     */
    public final static int DEFAULT_SCREEN_OFF_TIMEOUT = 30000; // milliseconds

	private static final String TAG = "MainApplication";
	private static final String TAG_WAKE_LOCK = "MainApplication_WakeLock";
	private static final String TAG_KEYGUARD_LOCK = "MainApplication_KeyguardLock";
	
	private static Activity mCurrentActivity = null;
	protected static KeyguardLock mKeyguardLock = null;
	protected static WakeLock mWakeLock = null;
	
    public static Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public static void setCurrentActivity( Activity mCurrentActivity ) {
		MainApplication.mCurrentActivity = mCurrentActivity;
	}

	/**
	 * Created once and reused, so reenableKeyguard in wakeUpFinish acts on the same lock that
	 * wakeUpStart disabled.
	 */
	public KeyguardLock getKeyguardLock() {
		// Initialize the KyeguardLock object if necessary.
		if ( mKeyguardLock == null ) {
			Log.d( TAG, "No KeyguardLock detected. Creating a new one." );
			KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
			mKeyguardLock = keyguardManager.newKeyguardLock(TAG_KEYGUARD_LOCK);
		}
		// Return the object.
		return mKeyguardLock;
	}
	
	public WakeLock getWakeLock() {
		// Initialize the WakeLock object if necessary.
		if ( mWakeLock == null ) {
			Log.d( TAG, "No WakeLock detected. Creating a new one." );
			PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen bright. ACQUIRE_CAUSES_WAKEUP turns it on when
			// acquired. ON_AFTER_RELEASE resets the user-activity timer on release, so the screen
			// stays on a while after wakeUpFinish.
			mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, TAG_WAKE_LOCK);
		}
		// Return the object.
		return mWakeLock;
	}
	
	/**
	 * Releases the wake lock and re-enables the keyguard before closing the activity, so neither
	 * outlives it.
	 */
	public void finish( Activity activity ) {
		// Wake up the system.
		this.wakeUpFinish();
		// Finish the current activity.
		activity.finish();		
	}

	public void handleOnCreate( Activity activity, Bundle savedInstanceState ) {
		MainApplication.setCurrentActivity( activity );
		// Start the screen saver service.
		this.initService();
	}
	
	public void handleOnStop( Activity activity ) {
		// Wake up the system.
		this.wakeUpFinish();
	}
	
	/**
	 * The timeout is reset before any launch from the service is handled.
	 */
	public void handleOnResume( Activity activity ) {
		// Reset the screen off timeout.
		this.initSystemSettings();
		// Listen for launch events from the ScreenSaverService.
		this.checkForServiceLaunch();
	}
	public void handleOnWindowFocusChanged( Activity activity, boolean hasFocus ) {
		if ( !hasFocus ) {
			Log.d(TAG, "Window does not have focus." );
		} else {
			Log.d(TAG, "Window has focus." );
			// Perform a launch from ScreenSaverService that checkForServiceLaunch left for this event.
			this.finalizeScreenSaverLaunch();
		}
	}
	
	
	
	protected void checkForServiceLaunch() {
		// Are we currently resuming because of a launch from ScreenSaverService?
		if ( ScreenSaverService.wasLaunchedFromService ) {
			// Prepare to launch the screen saver.
			Log.d(TAG, "Resuming because of a launch from ScreenSaverService.");
			wakeUpStart();
			// With focus already present, the launch is finalized here; otherwise it is left for a
			// later focus event.
			if ( getCurrentActivity().hasWindowFocus() ) {
				Log.d(TAG, "Window already has focus. Performing launch now.");
				finalizeScreenSaverLaunch();
			} else {
				Log.d(TAG, "Window doesn't have focus yet. Will wait for onWindowFocusChanged event to perform launch.");
			}
		} else {
			Log.d(TAG, "Not resuming because of ScreenSaverService. Attempting to resume video, in case it was interrupted.");
		}	
	}

	protected void finalizeScreenSaverLaunch() {
		// Are we currently preparing to launch the screen saver from ScreenSaverService?
		if ( ScreenSaverService.wasLaunchedFromService ) {
			// Finalize the launch.
			Log.d(TAG, "Finalizing screen saver launch.");
			// Clearing both flags ends this launch, so the next resume is not treated as coming
			// from the service.
			ScreenSaverService.wasLaunchedFromService = false;
			ScreenSaverService.isLaunchInProgress = false;
		
			Log.d(TAG, "Finalizing launch from service.");
		} else {
			Log.d(TAG, "Could not finalize launch. ScreenSaverService.wasLaunchedFromService returned false.");
		}
	}
	
	protected void initService() {
		// Initialize and start the ScreenSaverService.
		Log.d(TAG, "Initializing screen saver service..." );
		Intent intent = new Intent( this, ScreenSaverService.class );
		// If the service is already running, this delivers another start request rather than
		// creating a second instance.
		startService(intent);
		// Set the screen timeout to 30 seconds.
		ScreenSaverService.timeOutSeconds = ScreenSaverService.DEFAULT_TIMEOUT_SECONDS;
	}
	
	protected void initSystemSettings() {
		// Reset the screen off timeout.
		Log.d(TAG, "Resetting screen timeout value.");
		android.provider.Settings.System.putInt(this.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT_SCREEN_OFF_TIMEOUT );
	}
	
	protected void wakeUpStart() {
		
		Log.d(TAG, "Attempting to wake up.");
		
		// Get system services.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		
		// Acquire a wake lock. 
		if ( pm.isScreenOn() ) {
			Log.d( TAG, "Screen is already on." );
		} else {
			Log.d(TAG, "Screen is off. Will try to remedy...");
			// Acquire a wake lock.
			if ( !getWakeLock().isHeld() ) {
				Log.d(TAG, "WakeLock is not alreay held. Aquiring...");
				getWakeLock().acquire();	
			} else {
				Log.d(TAG, "WakeLock is alreay held." );
			}
		}
		
		// Disable the keyguard.
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if ( km.inKeyguardRestrictedInputMode() ) {
			Log.d( TAG, "In restricted input mode. Attempting to dismiss keyguard..." );
			// Disable the keyguard.
			getKeyguardLock().disableKeyguard();
		} else {
			Log.d( TAG, "Not in restricted input mode." );
		}

		// Turn the screen on and dismiss the keyguard for the current activity's window.
		if ( getCurrentActivity() != null ) { 
			// setFlags with the same value and mask sets only this bit and leaves the window's
			// other flags as they are.
			getCurrentActivity().getWindow().setFlags( LayoutParams.FLAG_TURN_SCREEN_ON, LayoutParams.FLAG_TURN_SCREEN_ON );
			getCurrentActivity().getWindow().setFlags( LayoutParams.FLAG_DISMISS_KEYGUARD, LayoutParams.FLAG_DISMISS_KEYGUARD );
		}
		
	}
	
	public void wakeUpFinish() {
		// Get system services.
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	
		// Release the wake lock.
		if ( getWakeLock().isHeld() ) {
			Log.d(TAG, "WakeLock is held. Releasing..." );
			getWakeLock().release();
		}
		
		// The screen should still be on.
		if ( pm.isScreenOn() ) {
			Log.d( TAG, "Double check: Confirmed that the screen is now on." );
		} else {
			Log.d( TAG, "Double check: The screen is still off." );
		}
		
		// We should no longer be in a restricted keyguard input mode.
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if ( km.inKeyguardRestrictedInputMode() ) {
			Log.d( TAG, "Double check: Still in restricted input mode.");
		} else {
			Log.d( TAG, "Double check: Not in restricted input mode.");
		}
		
		// Re-enable the keyguard.
		getKeyguardLock().reenableKeyguard();		
	}

}
