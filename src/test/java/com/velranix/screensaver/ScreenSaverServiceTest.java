/*
 * Tests ScreenSaverService's launch logic under Robolectric. The tests fire its screen-off
 * receiver, run its timer task by hand, and read the static launch flags and the insurance
 * counter. createService replaces the service's Timer before create() with one that never
 * schedules anything, so only an explicit timerTask.run() counts as a tick. Each controller is
 * kept in a list, and tearDown destroys all of them, so no receiver or timer from one test leaks
 * into the next.
 */
package com.velranix.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager.LayoutParams;
import com.velranix.lg.ms323.screensaver.MainActivity;
import com.velranix.lg.ms323.screensaver.MainApplication;
import com.velranix.lg.ms323.screensaver.AppState;
import com.velranix.lg.ms323.screensaver.VideoPlayerActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenSaverServiceTest {

  private static final int LAUNCH_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

  private final List<ServiceController<ScreenSaverService>> services = new ArrayList<>();
  private Application app;

  @Before
  public void setUp() {
    AppState.reset();
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    for (ServiceController<ScreenSaverService> service : services) {
      service.destroy();
    }
  }

  @Test
  public void createLaunchesPlayerOnlyWhenAppIsNotRunning() {
    createService();
    assertNull(shadowOf(app).getNextStartedActivity());

    ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
    other.processName = "com.android.systemui";
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(other));
    createService();
    assertPlayerLaunched();
  }

  @Test
  public void screenOffLaunchesPlayerAndArmsRetry() {
    ScreenSaverService service = createService();

    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();

    assertPlayerLaunched();
    assertTrue(ScreenSaverService.wasLaunchedFromService);
    assertTrue(ScreenSaverService.isLaunchInProgress);
    assertTrue(service.isInsuranceModeOn);
    // A fresh launch turns insurance mode on and sets its counter to 0.
    assertEquals(0, service.insuranceModeSeconds);
  }

  @Test
  public void timerTicksRelaunchOrRetryWhileScreenIsOff() {
    ScreenSaverService service = createService();
    MainActivity current = Robolectric.buildActivity(MainActivity.class).setup().get();
    AppState.setScreenOn(false);

    // No launch in progress: finish the current activity and relaunch.
    service.timerTask.run();
    assertTrue(current.isFinishing());
    assertPlayerLaunched();

    // A launch in progress, not yet retrying: turn insurance mode on.
    service.isInsuranceModeOn = false;
    service.timerTask.run();
    assertTrue(service.isInsuranceModeOn);
    assertNull(shadowOf(app).getNextStartedActivity());

    // Retrying: relaunch on the fifth tick.
    for (int tick = 1; tick < 5; tick++) {
      service.timerTask.run();
    }
    assertEquals(4, service.insuranceModeSeconds);
    assertNull(shadowOf(app).getNextStartedActivity());
    service.timerTask.run();
    assertPlayerLaunched();
    assertEquals(0, service.insuranceModeSeconds);

    AppState.setScreenOn(true);
    service.timerTask.run();
    // Once the screen is on, a tick turns insurance mode off.
    assertFalse(service.isInsuranceModeOn);
  }

  @Test
  public void destroyCancelsTimerAndUnregistersReceiver() {
    ScreenSaverService service = createService();
    // Removing the controller from the list keeps tearDown from destroying it a second time.
    services.remove(0).destroy();

    // Scheduling on a cancelled Timer throws IllegalStateException, which shows that destroy
    // cancelled the timer.
    assertThrows(IllegalStateException.class, () -> service.timer.schedule(service.timerTask, 0));
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void launchWithScreenOffWakesPlayerUntilItsWindowGainsFocus() {
    MainApplication mainApp = (MainApplication) app;
    AppState.screenOffBehindKeyguard();
    createService()._doLaunch();

    ActivityController<VideoPlayerActivity> player =
        Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();

    assertTrue(mainApp.getWakeLock().isHeld());
    assertFalse(shadowOf(mainApp.getKeyguardLock()).isEnabled());
    int flags = player.get().getWindow().getAttributes().flags;
    // Each window flag is checked through a mask, because the window carries other flags as well.
    assertEquals(LayoutParams.FLAG_TURN_SCREEN_ON, flags & LayoutParams.FLAG_TURN_SCREEN_ON);
    assertEquals(LayoutParams.FLAG_DISMISS_KEYGUARD, flags & LayoutParams.FLAG_DISMISS_KEYGUARD);
    assertTrue(ScreenSaverService.wasLaunchedFromService);
    assertTrue(ScreenSaverService.isLaunchInProgress);

    // Window focus on the player clears both static launch flags.
    player.windowFocusChanged(true);
    assertFalse(ScreenSaverService.wasLaunchedFromService);
    assertFalse(ScreenSaverService.isLaunchInProgress);
  }

  @Test
  public void launchWithScreenOnTakesNoWakeLock() {
    createService()._doLaunch();
    Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    // The screen is on by default, so the launch takes no wake lock.
    assertFalse(((MainApplication) app).getWakeLock().isHeld());
  }

  /** Creates the service with a timer whose ticks the test runs itself. */
  private ScreenSaverService createService() {
    ServiceController<ScreenSaverService> controller = Robolectric.buildService(ScreenSaverService.class);
    // The timer is replaced before create(), so whatever the service schedules at fixed rate never
    // runs on its own.
    controller.get().timer = new Timer() {
      @Override
      public void scheduleAtFixedRate(TimerTask task, long delay, long period) {}
    };
    services.add(controller);
    return controller.create().get();
  }

  private void assertPlayerLaunched() {
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
    // Compares the flags exactly, as in the boot test.
    assertEquals(LAUNCH_FLAGS, started.getFlags());
  }
}
