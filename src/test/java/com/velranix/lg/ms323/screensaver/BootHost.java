/*
 * Runs one boot of the app under Robolectric. A BOOT_COMPLETED broadcast starts MainActivity, and
 * MainActivity starts ScreenSaverService. When MainActivity gains focus it starts
 * VideoPlayerActivity for a result, and the test builds that activity from the recorded intent.
 * Each step takes the intent that the step before it recorded, so the order of the calls follows
 * the app's own launch chain.
 */
package com.velranix.lg.ms323.screensaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.velranix.screensaver.ScreenSaverService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start on its host. Robolectric stands in for Android and records what the app starts
 * rather than running it, so this class does the host's part of a boot and no more: it delivers
 * BOOT_COMPLETED to the manifest's receiver, starts what the app asks for, in turn, from the app's
 * own intents, gives each shown window focus as the window manager would, and prints the app's log.
 * Started by the README's start command (mvn test -Dtest=BootHost); it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BootHost {

  @Test
  public void boot() {
    // Sends Robolectric's log output to standard out, so the app's Log calls print during the run.
    ShadowLog.stream = System.out;
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication host = shadowOf(app);

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Runs the queued broadcast, so the receiver's startActivity call is recorded before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle();

    ActivityController<MainActivity> main =
        Robolectric.buildActivity(MainActivity.class, host.getNextStartedActivity()).setup();
    // The service intent comes from MainActivity's launch, so it must be read after setup(). Start
    // id 1 stands for the first start command.
    ServiceController<ScreenSaverService> service =
        Robolectric.buildService(ScreenSaverService.class, host.getNextStartedService()).create().startCommand(0, 1);
    main.windowFocusChanged(true);

    // This intent exists only once MainActivity has had window focus.
    Intent playerIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
    // MainActivity loses focus and pauses first, as it would when the player covers it.
    main.windowFocusChanged(false).pause();
    ActivityController<VideoPlayerActivity> player =
        Robolectric.buildActivity(VideoPlayerActivity.class, playerIntent).setup();
    // The player may ask for the service again, and that request gets its own start command with
    // id 2.
    if (host.getNextStartedService() != null) {
      service.startCommand(0, 2);
    }
    player.windowFocusChanged(true);
    main.stop();

    System.out.println("In front: " + MainApplication.getCurrentActivity().getClass().getSimpleName());
    System.out.println("Playing: " + player.get().mCurrentVideoUri);
    // Destroys the service, so its timer and its receiver do not outlive the run.
    service.destroy();
  }
}
