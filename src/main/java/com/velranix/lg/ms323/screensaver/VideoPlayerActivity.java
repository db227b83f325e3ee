/*
 * Plays a named raw video resource full-screen with an overlay of controls that hides itself after
 * a few seconds. onCreate builds a fixed set of options, copies them into the activity's flags,
 * wires the nested Content view to the title, play toggle, seek bar and stop button, then asks
 * Content to play the file. Content turns the name into an android.resource URI and starts
 * playback once the player is prepared. updatePlayPauseButton and requestNavVisibility share
 * mPaused and mMenusOpen to decide whether the overlay should hide again. When playback completes,
 * the player either restarts or the activity finishes, and finish reports RESULT_CODE_FINISHED.
 */
package com.velranix.lg.ms323.screensaver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.velranix.android.util.SystemUiHider;

import java.io.IOException;

public class VideoPlayerActivity extends Activity {
  private static final String TAG = "VideoPlayerActivity";
  public static final int REQUEST_CODE_PLAYBACK = 100;
  /**
   * Result code that finish sets on every exit, so a caller using startActivityForResult can tell
   * the player has closed.
   */
  public static final int RESULT_CODE_FINISHED = 100;

  public static final String BUNDLE_KEY_ENABLE_ACTION_BAR = "enableActionBar";
  public static final String BUNDLE_KEY_ENABLE_NAVIGATION = "enableNavigation";
  public static final String BUNDLE_KEY_ENABLE_TITLE = "enableTitle";
  public static final String BUNDLE_KEY_ENABLE_LOOPING = "enableLooping";
  public static final String BUNDLE_KEY_ENABLE_CLICK_FINISH = "enableClickFinish";

  public static final String BUNDLE_KEY_FILENAME = "filename";
  public static final String BUNDLE_KEY_TITLE_HTML = "titleHtml";

  /**
   * Milliseconds the overlay stays up after a show request before mNavHider hides it.
   */
  public static final int UI_DISPLAY_INTERVAL = 3000;
  public static final int SEEK_BAR_UPDATE_INTERVAL = 1000;

  /**
   * Values passed to updatePlayPauseButton; any value other than STATE_SHOW_PAUSE_ICON is treated
   * as the play-icon state.
   */
  public static final int STATE_SHOW_PAUSE_ICON = 0;
  public static final int STATE_SHOW_PLAY_ICON = 1;

  protected Content mVideoView;
  protected View mStopButton;
  protected boolean mEnableActionBar = true;
  protected boolean mEnableNavigation = true;
  protected boolean mEnableTitle = true;
  protected boolean mEnableLooping = false;
  protected boolean mEnableClickFinish = false;
  /**
   * Set by playRawVideo and reused by the error listener to reload the same source.
   */
  protected Uri mCurrentVideoUri = null;

  @SuppressLint("InlinedApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ((MainApplication) this.getApplicationContext()).handleOnCreate(this, savedInstanceState);

    // requestFeature has to run before setContentView, or the window throws once content has been
    // added.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }
    setContentView(R.layout.video_player);

    mStopButton = findViewById(R.id.Button_stop);
    mVideoView = (Content) findViewById(R.id.VideoView);

    // init has to come before playRawVideo, because playRawVideo and its prepared listener use the
    // title view and seek bar that init stores.
    mVideoView.init(this,
        (TextView) findViewById(R.id.TextView_title),
        (ToggleButton) findViewById(R.id.Button_play),
        (SeekBar) findViewById(R.id.SeekBar)
      );

    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer mp) {
        if (mEnableLooping) {
          // Calling start on a completed MediaPlayer replays it from the beginning, which gives
          // the looping behaviour.
          mp.start();
        } else {
          mVideoView.stopPlayback();
          finish();
        }
      }

    });

    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        // For these two specific codes the player is reset and synchronously re-prepared with
        // mCurrentVideoUri, and any exceptions are printed and otherwise ignored. Returning true
        // marks the error as handled, so VideoView skips its own error handling.
        if (what == -38 || extra == -20) {
          // Refresh the player.
          mp.reset();

          // Reprepare the player.
          try {
            mp.setDataSource(getApplicationContext(), mCurrentVideoUri);
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          } catch (IllegalStateException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }

          try {
            mp.prepare();
          } catch (IllegalStateException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        } else {
          Log.e(TAG, "Error (" + what + ", " + extra + ")");
        }

        return true;
      }});


    // The options come from a locally built Intent rather than the launching one, so they are
    // fixed. Read back below, they give no action bar, no navigation, no title, looping on,
    // click-finish off (its key is absent, so the default applies), filename "screensaver" and a
    // null title.
    Intent i = new Intent();
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    i.putExtra(BUNDLE_KEY_ENABLE_ACTION_BAR, false);
    i.putExtra(BUNDLE_KEY_ENABLE_NAVIGATION, false);
    i.putExtra(BUNDLE_KEY_ENABLE_TITLE, false);
    i.putExtra(BUNDLE_KEY_FILENAME, "screensaver");
    i.putExtra(BUNDLE_KEY_ENABLE_LOOPING, true);

    Bundle b = i.getExtras();
    mEnableActionBar = b.getBoolean(BUNDLE_KEY_ENABLE_ACTION_BAR, true);
    mEnableNavigation = b.getBoolean(BUNDLE_KEY_ENABLE_NAVIGATION, true);
    mEnableTitle = b.getBoolean(BUNDLE_KEY_ENABLE_TITLE, true);
    mEnableLooping = b.getBoolean(BUNDLE_KEY_ENABLE_LOOPING, false);
    mEnableClickFinish = b.getBoolean(BUNDLE_KEY_ENABLE_CLICK_FINISH, false);
    String filename = b.getString(BUNDLE_KEY_FILENAME);
    String titleHtml = b.getString(BUNDLE_KEY_TITLE_HTML);

    // With the extras built above, filename is "screensaver", so this branch is not taken.
    if (filename == null) {
      Log.d(TAG, "No video filename supplied");
      finish();
    }

    // titleHtml is null here, so playRawVideo clears and hides the title.
    mVideoView.playRawVideo(filename, titleHtml);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Redraw the view to account for new orientation switches.
    if (mVideoView != null) {
      mVideoView.invalidate();
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onResume() {
    super.onResume();

    ((MainApplication) this.getApplicationContext()).handleOnResume(this);
  }

  @Override
  protected void onStop() {
    super.onStop();

    ((MainApplication) this.getApplicationContext()).handleOnStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
    // Leaving through Home or a similar user action closes the player instead of leaving it in the
    // background.
    finish();

    super.onUserLeaveHint();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    Log.d(TAG, "Got onWindowFocusChanged event.");
    super.onWindowFocusChanged(hasFocus);

    ((MainApplication) this.getApplicationContext()).handleOnWindowFocusChanged(this, hasFocus);
  }

  @Override
  public void finish() {
    // An empty result Intent is attached so the caller gets RESULT_CODE_FINISHED with non-null
    // data.
    Intent data = new Intent();
    setResult(RESULT_CODE_FINISHED, data);

    super.finish();
  }

  /**
   * VideoView subclass inflated from the layout through the AttributeSet constructor. It owns the
   * overlay controls and keeps the system UI, action bar and widgets visible or hidden together.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static class Content extends VideoView
  implements SystemUiHider.OnVisibilityChangeListener,
  View.OnClickListener,
  ActionBar.OnMenuVisibilityListener,
  MediaController.MediaPlayerControl{
    private static final int HIDER_FLAGS = 6;

    SystemUiHider mSystemUiHider;
    boolean mNavVisible;
    /**
     * Records that the menu listener was registered, so detaching removes it only if it was added.
     */
    boolean mAddedMenuListener;
    /**
     * While true, requestNavVisibility does not schedule the overlay to hide.
     */
    boolean mMenusOpen;
    int mLastSystemUiVis;
    /**
     * Mirrors the icon state and is written only by updatePlayPauseButton; true means the play
     * icon is showing.
     */
    boolean mPaused;

    ToggleButton mPlayButton;
    SeekBar mSeekBar;
    TextView mTitleTextView;
    MediaPlayer mMediaPlayer;

    VideoPlayerActivity mActivity;

    /**
     * The context is cast to Activity, so inflating this view with any other kind of context
     * throws ClassCastException.
     */
    public Content(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Set up an instance of SystemUiHider to control the system UI for
      // this activity.
      mSystemUiHider = SystemUiHider.getInstance((Activity) context, this, HIDER_FLAGS);
      mSystemUiHider.setup();
      mSystemUiHider.setOnVisibilityChangeListener(this);

      // Set up the user interaction to manually show or hide the system UI.
      this.setOnClickListener(this);
    }

    /**
     * Stores the activity and widgets that the rest of Content dereferences, so it must run before
     * playback or overlay updates.
     */
    public void init(VideoPlayerActivity activity, TextView titleTextView, ToggleButton playButton, SeekBar seekBar) {
      mActivity = activity;
      mTitleTextView = titleTextView;
      mPlayButton = playButton;
      mSeekBar = seekBar;

      mPlayButton.setOnClickListener(this);
      updatePlayPauseButton(STATE_SHOW_PAUSE_ICON);

      if (activity.mStopButton != null) {
        mActivity.mStopButton.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v) {
            stopPlayback();
            mActivity.finish();
          }});
      }
      // Taps toggle playback, and the overridden start and pause then set the icon from isPlaying.
      mPlayButton.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          if (isPlaying()) {
            pause();
          } else {
            start();
          }
        }});

      // Playback pauses while the thumb is dragged and resumes afterwards only if it was playing
      // when the drag began. The play button is hidden during the drag.
      mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        boolean mWasPlaying = false;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          if (mWasPlaying) {
            start();
          }
          mPlayButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          mWasPlaying = isPlaying();
          if (isPlaying()) {
            pause();
          }
          mPlayButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
          // Only user drags seek; setProgress calls from mUpdateSeekViewRunnable arrive with
          // fromUser false, so they do not seek back into the video.
          if (fromUser) {
            seekTo(progress);
          }
        }
      });
    }

    @Override
    public void start() {
      super.start();
      // Restart the seek bar updates, which end while paused.
      mSeekBar.removeCallbacks(mUpdateSeekViewRunnable);
      mSeekBar.postDelayed(mUpdateSeekViewRunnable, SEEK_BAR_UPDATE_INTERVAL);

      // If the player isn't ready yet, isPlaying is false and the play icon shows.
      if (isPlaying()) {
        updatePlayPauseButton(STATE_SHOW_PAUSE_ICON);
      } else {
        updatePlayPauseButton(STATE_SHOW_PLAY_ICON);
      }
    }

    @Override
    public void pause() {
      super.pause();

      if (isPlaying()) {
        updatePlayPauseButton(STATE_SHOW_PAUSE_ICON);
      } else {
        updatePlayPauseButton(STATE_SHOW_PLAY_ICON);
      }
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Registers only once init has supplied the activity, and sets the flag that
      // onDetachedFromWindow checks.
      if (mActivity != null) {
        mAddedMenuListener = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          mActivity.getActionBar().addOnMenuVisibilityListener(this);
        }
      }
    }

    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (mAddedMenuListener && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        mActivity.getActionBar().removeOnMenuVisibilityListener(this);
      }
    }

    @Override
    public void onVisibilityChange(boolean visible) {
      requestNavVisibility(visible);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      // Any window visibility change resets the icon to the pause state and re-shows the overlay,
      // whatever the actual playback state.
      updatePlayPauseButton(STATE_SHOW_PAUSE_ICON);
    }

    @Override
    public void onClick(View v) {
      Log.d(TAG, "Click");
      // Clicks on the video surface itself fall to the else branch and show the overlay, which
      // then auto-hides.
      if (v == mPlayButton) {
        if (mPaused) {
          updatePlayPauseButton(STATE_SHOW_PLAY_ICON);
        } else {
          updatePlayPauseButton(STATE_SHOW_PAUSE_ICON);
        }
      } else {
        // Show nav UI.
        requestNavVisibility(true);
      }
    }

    @Override
    public void onMenuVisibilityChanged(boolean isVisible) {
      // While a menu is open the overlay stays up; closing it re-shows the overlay and restarts
      // the hide timer.
      mMenusOpen = isVisible;
      requestNavVisibility(true);
    }

    /**
     * A checked toggle means the play icon. The method also re-shows the overlay and keeps the
     * screen on only while not paused. For example, STATE_SHOW_PLAY_ICON sets mPaused true and
     * checks the toggle, so the overlay stays up with no hide scheduled and the screen may sleep.
     */
    void updatePlayPauseButton(int state) {
      if (state == STATE_SHOW_PAUSE_ICON) {
        mPaused = false;
        mPlayButton.setChecked(false);
      } else {
        mPaused = true;
        mPlayButton.setChecked(true);
      }
      requestNavVisibility(true);
      setKeepScreenOn(!mPaused);
    }

    Runnable mNavHider = new Runnable() {
      @Override
      public void run() {
        requestNavVisibility(false);
      }
    };

    /**
     * Reschedules itself every SEEK_BAR_UPDATE_INTERVAL ms only while playing; once playback stops
     * the chain ends until start() posts it again.
     */
    Runnable mUpdateSeekViewRunnable = new Runnable() {
      @Override
      public void run() {
        if (mSeekBar != null) {
          mSeekBar.setProgress(getCurrentPosition());
        }
        if (isPlaying()) {
          mSeekBar.postDelayed(mUpdateSeekViewRunnable, SEEK_BAR_UPDATE_INTERVAL);
        }
      }};

    /**
     * Shows or hides every overlay element together. With the fixed options from onCreate, the
     * action bar, title, play button and seek bar always end up hidden, and only the system UI and
     * stop button follow visible. Hiding is scheduled only when the view has a Handler, which is
     * when it is attached.
     */
    void requestNavVisibility(boolean visible) {
      if (visible) {
        Handler h = getHandler();
        if (h != null) {
          h.removeCallbacks(mNavHider);
          // A paused video or an open menu keeps the controls on screen, because no hide is
          // queued.
          if (!mMenusOpen && !mPaused) {
            h.postDelayed(mNavHider, UI_DISPLAY_INTERVAL);
          }
        }
      }
      if (visible) {
        mSystemUiHider.show();
      } else {
        mSystemUiHider.hide();
      }
      if (visible && mActivity.mEnableActionBar) {
        mActivity.getActionBar().show();
      } else {
        mActivity.getActionBar().hide();
      }
      // The title is shown only when titles are enabled and the text is non-empty; otherwise it
      // stays hidden even when visible is true.
      if (mActivity.mEnableTitle && !mTitleTextView.getText().equals("")) {
        mTitleTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      } else {
        mTitleTextView.setVisibility(View.INVISIBLE);
      }
      if (visible) {
        mActivity.mStopButton.setVisibility(View.VISIBLE);
      } else {
        mActivity.mStopButton.setVisibility(View.INVISIBLE);
      }
      if (mActivity.mEnableNavigation) {
        mPlayButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mSeekBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      } else {
        mPlayButton.setVisibility(View.INVISIBLE);
        mSeekBar.setVisibility(View.INVISIBLE);
      }
    }

    /**
     * Sets or clears the title, then plays the raw resource with the given name.
     */
    protected void playRawVideo(String filename, String titleHtmlString) {
      if (titleHtmlString != null && !titleHtmlString.equals("") && mActivity.mEnableTitle) {
        // Now Playing: <title>
        String nowPlayingHtmlString = getResources().getText(R.string.now_playing) + ": " + titleHtmlString;
        Spanned nowPlayingHtml = Html.fromHtml(nowPlayingHtmlString);
        mTitleTextView.setText(nowPlayingHtml);
        mTitleTextView.setVisibility(View.VISIBLE);
      } else {
        // Clear text and hide the title display.
        mTitleTextView.setText("");
        mTitleTextView.setVisibility(View.INVISIBLE);
      }
      Resources resources = getResources();
      String resourcePackage = this.getContext().getPackageName();
      int videoId = resources.getIdentifier(filename, "raw", resourcePackage);
      mActivity.mCurrentVideoUri = Uri.parse("android.resource://" + resourcePackage + "/" + videoId);

      // The listener is set before setVideoURI so that it is in place when preparation finishes.
      setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
        @Override
        public void onPrepared(MediaPlayer mp) {
          mMediaPlayer = mp;
          mSeekBar.setProgress(0);
          // The seek bar max is the duration in milliseconds, so progress, getCurrentPosition and
          // seekTo all use the same units.
          mSeekBar.setMax(mp.getDuration()); // Set max length.
          mSeekBar.postDelayed(mUpdateSeekViewRunnable, SEEK_BAR_UPDATE_INTERVAL);
          mp.start();
          updatePlayPauseButton(STATE_SHOW_PAUSE_ICON);
        }});
      setVideoURI(mActivity.mCurrentVideoUri);
    }
  }
}
