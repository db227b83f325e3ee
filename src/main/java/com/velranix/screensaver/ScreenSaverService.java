/*
 * Keeps VideoPlayerActivity in front while this service runs: it launches the activity on creation
 * if the app's process is not listed, on every screen-off broadcast, and from a one-second timer
 * that watches the screen. Each launch goes through _doLaunch, which marks a launch in progress
 * and arms "insurance mode". While that mode is on and the screen stays off, the timer finishes
 * the current activity and relaunches every five ticks. onCreate must set powerManager before the
 * timer starts, because each tick reads it.
 */
package com.velranix.screensaver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.velranix.lg.ms323.screensaver.MainApplication;
import com.velranix.lg.ms323.screensaver.R;
import com.velranix.lg.ms323.screensaver.VideoPlayerActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenSaverService extends Service {

    private static final String TAG = "ScreenSaverService";

    protected static final int TIMER_INTERVAL = 1000;
    protected static final int TIMER_DELAY = 0;
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;
    protected static int _secondsSinceLastUserInteraction = 0;

    /**
     * Set by _doLaunch, which runs on the main thread (onCreate, receiver) and on the timer
     * thread, hence volatile.
     */
    public static volatile boolean wasLaunchedFromService = false;
    public static volatile boolean isLaunchInProgress = false;
    public static int timeOutSeconds = DEFAULT_TIMEOUT_SECONDS;

    protected PowerManager powerManager;

    protected int progressCounter = 0;
    /**
     * Counts timer ticks with the screen off since the last launch or arming; at one tick per
     * TIMER_INTERVAL of 1000 ms it counts seconds.
     */
    protected volatile int insuranceModeSeconds = 0;
    protected volatile boolean isInsuranceModeOn = false;
    protected boolean justWokeScreen = false;
    protected boolean justBooted = true;

    private BroadcastReceiver receiver;
    protected Timer timer = new Timer();
    protected TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {

            // May be null, so each relaunch finishes it only when present.
            Activity activity = MainApplication.getCurrentActivity();

            if (!powerManager.isScreenOn()) {
                Log.d(TAG, "The screen is off.");
                if (isInsuranceModeOn) {
                    ScreenSaverService.this.insuranceModeSeconds += 1;
                    Log.d(TAG, "Insurance mode is ON. Seconds: " + ScreenSaverService.this.insuranceModeSeconds);
                    // Trace: _doLaunch arms the mode with 0, ticks raise it to 1 through 5, and at
                    // 5 it relaunches, which resets it to 0, so relaunches repeat every five
                    // seconds while the screen stays off.
                    if (ScreenSaverService.this.insuranceModeSeconds >= 5) {
                        Log.d(TAG, "Time's up. Relaunching...");
                        if (activity != null)
                            activity.finish();
                        ScreenSaverService.this._doLaunch();
                    }
                }
                else {
                    // With no launch marked, relaunch at once; otherwise arm the five-second count
                    // instead of launching again.
                    if (!isLaunchInProgress) {
                        Log.d(TAG, "The screen is off, and a launch is not in progress. Relaunching...");
                        if ( activity != null )
                            activity.finish();
                        ScreenSaverService.this._doLaunch();
                    } else {
                        Log.d(TAG, "The screen is off, but a launch is already in progress.");
                        if (!isInsuranceModeOn) {
                            Log.d(TAG, "Turning on insurance mode.");
                            isInsuranceModeOn = true;
                            insuranceModeSeconds = 0;
                        }
                    }
                }
            } else {
                // The screen being on ends insurance mode; the counter is left as is and reset the
                // next time the mode is armed.
                if (isInsuranceModeOn) {
                    Log.d(TAG, "The screen is on, and so is insurance mode. Turning insurance mode off.");
                    isInsuranceModeOn = false;

                }
            }
        }
    };

    public static void onUserInteraction() {
        _secondsSinceLastUserInteraction = 0;
    }

    /**
     * NEW_TASK is needed to start an activity from a service context; REORDER_TO_FRONT brings an
     * existing instance forward instead of stacking a new one.
     */
    protected void _doLaunch() {

        Context context = getBaseContext();

        Intent startAppIntent = new Intent(context, VideoPlayerActivity.class);
        startAppIntent.setAction(Intent.ACTION_VIEW);
        startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        wasLaunchedFromService = true;
        isLaunchInProgress = true;
        context.startActivity(startAppIntent);

        // Armed after every launch so the timer can retry if the screen is still off five ticks
        // later.
        isInsuranceModeOn = true;
        insuranceModeSeconds = 0;
    }

    /**
     * Matches process names exactly against the process_name string resource and returns on the
     * first match.
     */
    protected boolean _isAppRunning() {

        Log.d(TAG, "Checking if app is running");

        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        String appName = getString(R.string.process_name);

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            Log.d(TAG, "Checking: " + processInfo.processName);
            if (processInfo.processName.equals(appName)) {
                Log.d(TAG, "App is running.");
                return true;
            }
        }

        Log.d(TAG, "App is not running.");
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null.
        return null;
    }

    @Override
    public void onCreate() {

        Log.d(TAG, "Got onCreate event.");

        super.onCreate();

        // Runs before powerManager is assigned, which is allowed since _doLaunch does not read it.
        if (!_isAppRunning()) {
            Log.d(TAG, "App isn't running yet. Launching...");
            this._doLaunch();
        }

        this.powerManager = (PowerManager)getSystemService(POWER_SERVICE);

        // Register Receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "BroadcastReceiver got screen off intent.");
                _doLaunch();
            }
        };
        // Launches on every screen-off, without checking isLaunchInProgress.
        registerReceiver(receiver, filter);

        // Zero delay gives an immediate first tick; powerManager is already set by this point.
        timer.scheduleAtFixedRate(timerTask, TIMER_DELAY, TIMER_INTERVAL);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Got onDestroy event.");
        super.onDestroy();
        // Stops the timer thread so no tick launches after the service is gone.
        if (timer != null)
            timer.cancel();
        if (receiver != null)
            unregisterReceiver(receiver);
    }
}
