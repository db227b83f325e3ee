/*
 * Tests the launch chain step by step under Robolectric: the boot broadcast, MainActivity's blank
 * start, its start of the player for a result, and the finish that the result causes. Every test
 * clears the static state through AppState first, because the current activity and the locks are
 * static and would carry over between tests. Two helpers, holdLocks and assertLocksFreed, bracket
 * the lock checks: the locks are taken and confirmed held first, so a later freed check can only
 * pass if the activity released them.
 */
package com.velranix.lg.ms323.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import com.velranix.screensaver.ScreenSaverService;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

  /**
   * Lists the activities that must both keep the screen-timeout and lock rules, so those tests
   * loop over both.
   */
  private static final List<Class<? extends Activity>> ACTIVITIES =
      Arrays.asList(MainActivity.class, VideoPlayerActivity.class);

  private MainApplication app;

  @Before
  public void setUp() {
    AppState.reset();
    app = (MainApplication) RuntimeEnvironment.getApplication();
  }

  @Test
  public void bootCompletedStartsMainActivityAsNewTask() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    // Compares the flags exactly, so any extra flag fails the test.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
    assertTrue(started.getBooleanExtra("isBootingKey", false));
  }

  @Test
  public void launchShowsBlankLayoutRecordsActivityAndStartsService() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    // The content frame must hold one layout that itself has no children, which is a blank screen.
    ViewGroup content = main.findViewById(android.R.id.content);
    assertEquals(1, content.getChildCount());
    assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
    assertSame(main, MainApplication.getCurrentActivity());
    assertEquals(ScreenSaverService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertFalse(main.isFinishing());
  }

  @Test
  public void launchWhilePlayerIsCurrentFinishesAndStartsNothing() {
    // The player is built first so that it is the current activity. Its service starts are then
    // cleared, so that any start seen later would come from MainActivity.
    VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
    shadowOf(app).clearStartedServices();

    // Only create() runs here, because MainActivity must finish during onCreate when another
    // activity is current.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

    assertTrue(main.isFinishing());
    assertSame(player, MainApplication.getCurrentActivity());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void focusStartsPlayerForResult() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    main.windowFocusChanged(true);

    IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
    assertEquals(100, started.requestCode);
    Intent intent = started.intent;
    assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
    // Each default is the opposite of the expected value, so a missing extra fails the check.
    assertFalse(intent.getBooleanExtra("enableActionBar", true));
    assertFalse(intent.getBooleanExtra("enableNavigation", true));
    assertFalse(intent.getBooleanExtra("enableTitle", true));
    assertEquals("screensaver", intent.getStringExtra("filename"));
    assertTrue(intent.getBooleanExtra("enableLooping", false));
  }

  @Test
  public void playerResultFinishesMainAndFreesLocks() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    main.windowFocusChanged(true);
    Intent playerIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
    VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, playerIntent).setup().get();
    holdLocks();

    player.finish();
    // Robolectric does not deliver results between activities, so the player's result code and
    // intent are handed to MainActivity by hand.
    shadowOf(main.get()).receiveResult(playerIntent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());

    assertTrue(main.get().isFinishing());
    assertLocksFreed();
  }

  @Test
  public void resumeResetsScreenOffTimeout() throws Exception {
    for (Class<? extends Activity> type : ACTIVITIES) {
      // The timeout is set to 5000 again before each activity, so each one must write 30000
      // itself.
      Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 5000);
      Robolectric.buildActivity(type).setup();
      assertEquals(type.getSimpleName(), 30000,
          Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }
  }

  @Test
  public void stopReleasesWakeLockAndReenablesKeyguard() {
    for (Class<? extends Activity> type : ACTIVITIES) {
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
      holdLocks();
      // Pauses before stopping, the order the lifecycle requires.
      controller.pause().stop();
      assertLocksFreed();
    }
  }

  /** Wakes the app with the screen off and the keyguard up, as a launch from the service does. */
  private void holdLocks() {
    AppState.screenOffBehindKeyguard();
    app.wakeUpStart();
    // Checking that the locks are held here means the later freed check shows the activity
    // released them.
    assertTrue(app.getWakeLock().isHeld());
    assertFalse(shadowOf(app.getKeyguardLock()).isEnabled());
  }

  private void assertLocksFreed() {
    assertFalse(app.getWakeLock().isHeld());
    assertTrue(shadowOf(app.getKeyguardLock()).isEnabled());
  }
}
