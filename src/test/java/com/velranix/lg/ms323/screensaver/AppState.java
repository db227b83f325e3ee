/*
 * Test helper that puts the app's static fields back to their start values and sets the
 * Robolectric power and keyguard shadows to the device states that the screensaver code checks.
 */
package com.velranix.lg.ms323.screensaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import com.velranix.screensaver.ScreenSaverService;
import org.robolectric.RuntimeEnvironment;

/**
 * Clears the app's static state (current activity, locks, the service's launch flags), which
 * outlives each test's application.
 */
public final class AppState {

  private AppState() {}

  /**
   * Each test class calls this in its setUp before building any activity or service.
   */
  public static void reset() {
    MainApplication.setCurrentActivity(null);
    MainApplication.mWakeLock = null;
    MainApplication.mKeyguardLock = null;
    ScreenSaverService.wasLaunchedFromService = false;
    ScreenSaverService.isLaunchInProgress = false;
  }

  /**
   * Sets only the shadow PowerManager's screen state, and the keyguard is left as it is.
   */
  public static void setScreenOn(boolean on) {
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(on);
  }

  /** Turns the screen off with the keyguard restricting input, as the service finds the device. */
  public static void screenOffBehindKeyguard() {
    setScreenOn(false);
    Context app = RuntimeEnvironment.getApplication();
    // Makes the keyguard report restricted input mode, as it does when the device is locked.
    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
  }
}
