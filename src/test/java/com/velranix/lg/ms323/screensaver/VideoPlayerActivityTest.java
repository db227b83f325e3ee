/*
 * Drives VideoPlayerActivity's video view through Robolectric's VideoView and MediaPlayer shadows.
 * The tests fire the view's prepared, completion and error listeners by hand with MediaPlayers
 * that preparedPlayer has readied, and they advance the main looper in steps of three seconds to
 * run the hide timer. The tests cover looping playback, error recovery, the play toggle, seeking,
 * control visibility and the system-bar hider.
 */
package com.velranix.lg.ms323.screensaver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

  /**
   * The two hide bits are compared through this mask, because the layout bits stay set while the
   * bars are shown.
   */
  private static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

  private ActivityController<VideoPlayerActivity> controller;
  private VideoPlayerActivity player;
  private VideoPlayerActivity.Content video;

  @Before
  public void setUp() {
    AppState.reset();
    controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
    player = controller.get();
    video = player.mVideoView;
  }

  @Test
  public void playsRawVideoLoopingAndFinishesOnHome() throws Exception {
    // The expected address is the app's raw screensaver resource, built from the package name and
    // the resource id.
    Uri uri = Uri.parse("android.resource://" + player.getPackageName() + "/" + R.raw.screensaver);
    ShadowVideoView shadowVideo = shadowOf(video);
    assertEquals(uri.toString(), shadowVideo.getVideoURIString());

    MediaPlayer mp = preparedPlayer(uri);
    shadowVideo.getOnPreparedListener().onPrepared(mp);
    // The seek bar's maximum is the registered duration of 3000 ms.
    assertEquals(3000, seekBar().getMax());
    assertTrue(mp.isPlaying());

    shadowOf(mp).setState(State.PLAYBACK_COMPLETED);
    shadowVideo.getOnCompletionListener().onCompletion(mp);
    // After completion the player is playing again, which shows that it loops.
    assertTrue(mp.isPlaying());

    // Leaving through Home calls onUserLeaveHint, which must finish the activity with the finished
    // result code.
    controller.userLeaving();
    assertFinishedWithResult();
  }

  @Test
  public void onlyErrorsMinus38AndMinus20ReloadThePlayer() throws Exception {
    MediaPlayer.OnErrorListener onError = shadowOf(video).getOnErrorListener();
    // Each pair is {what, extra}: -38 given as what, and -20 given as extra, must both make the
    // player reload.
    for (int[] error : new int[][] {{-38, 0}, {1, -20}}) {
      MediaPlayer mp = preparedPlayer(player.mCurrentVideoUri);
      mp.start();
      assertTrue(onError.onError(mp, error[0], error[1]));
      // A reload leaves the player in PREPARED with the same data source, so it has been reset and
      // prepared again.
      assertEquals(State.PREPARED, shadowOf(mp).getState());
      assertEquals(DataSource.toDataSource(player, player.mCurrentVideoUri), shadowOf(mp).getDataSource());
    }
    MediaPlayer mp = preparedPlayer(player.mCurrentVideoUri);
    mp.start();
    // Other errors are still reported as handled (true), but the player keeps playing.
    assertTrue(onError.onError(mp, 1, 0));
    assertEquals(State.STARTED, shadowOf(mp).getState());
  }

  @Test
  public void playToggleSeekBarAndStopControlPlayback() {
    ToggleButton play = player.findViewById(R.id.Button_play);
    // Playback starts first, so the first click pauses it. A checked toggle means paused, and
    // keep-screen-on follows playback.
    video.start();

    play.performClick();
    assertFalse(video.isPlaying());
    assertTrue(play.isChecked());
    assertFalse(video.getKeepScreenOn());
    play.performClick();
    assertTrue(video.isPlaying());
    assertFalse(play.isChecked());
    assertTrue(video.getKeepScreenOn());

    SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar()).getOnSeekBarChangeListener();
    drag.onStartTrackingTouch(seekBar());
    assertFalse(video.isPlaying());
    // Only progress from the user seeks: the seek to 1200 counts and the 2000 with fromUser false
    // is ignored, so the position is 1200.
    drag.onProgressChanged(seekBar(), 1200, true);
    drag.onProgressChanged(seekBar(), 2000, false);
    assertEquals(1200, video.getCurrentPosition());
    drag.onStopTrackingTouch(seekBar());
    assertTrue(video.isPlaying());

    player.mStopButton.performClick();
    assertFalse(video.isPlaying());
    assertFinishedWithResult();
  }

  @Test
  public void tapShowsControlsThatHideAfterThreeSecondsUnlessPausedOrMenuOpen() {
    View stop = player.mStopButton;
    // A tap shows only the stop button; the action bar, title, play toggle and seek bar all stay
    // hidden.
    video.performClick();
    assertEquals(View.VISIBLE, stop.getVisibility());
    assertFalse(player.getActionBar().isShowing());
    for (int id : new int[] {R.id.TextView_title, R.id.Button_play, R.id.SeekBar}) {
      assertEquals(View.INVISIBLE, player.findViewById(id).getVisibility());
    }
    ShadowLooper.idleMainLooper(3, SECONDS);
    assertEquals(View.INVISIBLE, stop.getVisibility());

    // While the video is paused, the three-second timer does not hide the controls.
    video.pause();
    ShadowLooper.idleMainLooper(3, SECONDS);
    assertEquals(View.VISIBLE, stop.getVisibility());

    video.start();
    // While a menu is open, the controls also stay shown.
    video.onMenuVisibilityChanged(true);
    ShadowLooper.idleMainLooper(3, SECONDS);
    assertEquals(View.VISIBLE, stop.getVisibility());
  }

  @Test
  public void systemUiHiderHidesAndShowsBarsAndReportsEachChange() {
    List<Boolean> told = new ArrayList<>();
    // Setting a listener replaces the single listener slot, so this one records each call and
    // passes it on to the view's own handler.
    video.mSystemUiHider.setOnVisibilityChangeListener(visible -> {
      told.add(visible);
      video.onVisibilityChange(visible);
    });

    // The bars start out shown, so this tap reports nothing. Three seconds later they hide and
    // false is recorded, and the next tap shows them and records true.
    video.performClick();
    ShadowLooper.idleMainLooper(3, SECONDS);
    assertEquals(BARS_HIDDEN, video.getSystemUiVisibility() & BARS_HIDDEN);
    video.performClick();
    assertEquals(0, video.getSystemUiVisibility() & BARS_HIDDEN);
    assertEquals(Arrays.asList(false, true), told);

    // A swipe that brings the bars back is reported by the system.
    ShadowLooper.idleMainLooper(3, SECONDS);
    // A report of 0 carries no hide bits, so it reads as visible and is recorded as a change.
    video.dispatchSystemUiVisibilityChanged(0);
    assertEquals(Arrays.asList(false, true, false, true), told);
  }

  private SeekBar seekBar() {
    return player.findViewById(R.id.SeekBar);
  }

  private MediaPlayer preparedPlayer(Uri uri) throws Exception {
    // Registers a 3000 ms duration with no preparation delay for this source, which the shadow
    // needs before prepare() can succeed.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player, uri), new MediaInfo(3000, 0));
    MediaPlayer mp = new MediaPlayer();
    mp.setDataSource(player, uri);
    mp.prepare();
    return mp;
  }

  private void assertFinishedWithResult() {
    assertTrue(player.isFinishing());
    assertEquals(VideoPlayerActivity.RESULT_CODE_FINISHED, shadowOf(player).getResultCode());
  }
}
