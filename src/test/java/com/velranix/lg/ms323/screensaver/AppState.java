package com.velranix.lg.ms323.screensaver;

import com.velranix.screensaver.ScreenSaverService;

/**
 * Clears the app's static state (current activity, locks, the service's launch flags), which
 * outlives each test's application.
 */
public final class AppState {

  private AppState() {}

  public static void reset() {
    MainApplication.setCurrentActivity(null);
    MainApplication.mWakeLock = null;
    MainApplication.mKeyguardLock = null;
    ScreenSaverService.wasLaunchedFromService = false;
    ScreenSaverService.isLaunchInProgress = false;
  }
}
