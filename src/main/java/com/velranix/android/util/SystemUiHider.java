/*
 * Builds two sets of system UI visibility flags from the caller's bit flags and applies them to
 * one anchor view: show() sets only the layout set, and hide() adds the hiding bits on top, so the
 * layout stays the same either way. Changes the system makes on its own come back through
 * onSystemUiVisibilityChange once setup() has registered the listener. All three paths end in
 * setVisible, which keeps mVisible and tells the one listener only when the value really flips.
 */
package com.velranix.android.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager.LayoutParams;

/**
 * Hides and shows the system bars for an activity's anchor view. Of the flags, 2 hides the status
 * bar (full screen) and 4 hides the navigation bar too.
 */
public class SystemUiHider implements View.OnSystemUiVisibilityChangeListener {

	private static final int FLAG_FULLSCREEN = 0x2;
	private static final int FLAG_HIDE_NAVIGATION = 0x4;

	private final Activity mActivity;
	private final View mAnchorView;
	private int mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
	private int mHideFlags = 0;
	/**
	 * Starts true to match the show flags that setup() applies, so the first hide() is reported.
	 */
	private boolean mVisible = true;
	private OnVisibilityChangeListener mOnVisibilityChangeListener;

	/**
	 * Told of each real change of the system bars' visibility, and only of a change.
	 */
	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}

	/**
	 * Returns a new hider on every call; nothing is cached or shared.
	 */
	public static SystemUiHider getInstance( Activity activity, View anchorView, int flags ) {
		return new SystemUiHider( activity, anchorView, flags );
	}

	protected SystemUiHider( Activity activity, View anchorView, int flags ) {
		mActivity = activity;
		mAnchorView = anchorView;
		// With flags 6 (both bits), the show set gets LAYOUT_STABLE, LAYOUT_FULLSCREEN and
		// LAYOUT_HIDE_NAVIGATION, and the hide set gets FULLSCREEN and HIDE_NAVIGATION; with flags
		// 0, both sets stay empty.
		if ( (flags & FLAG_FULLSCREEN) != 0 ) {
			// Lay the content out behind the status bar, so that hiding it does not resize the view.
			mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			mHideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if ( (flags & FLAG_HIDE_NAVIGATION) != 0 ) {
			mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			mHideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}

	/**
	 * Readies the window and the anchor view, and listens for changes that the system makes, such as
	 * a swipe that brings the bars back.
	 */
	public void setup() {
		mActivity.getWindow().setFlags( LayoutParams.FLAG_LAYOUT_IN_SCREEN, LayoutParams.FLAG_LAYOUT_IN_SCREEN );
		mAnchorView.setSystemUiVisibility( mShowFlags );
		mAnchorView.setOnSystemUiVisibilityChangeListener( this );
	}

	public void setOnVisibilityChangeListener( OnVisibilityChangeListener listener ) {
		mOnVisibilityChangeListener = listener;
	}

	public void show() {
		mAnchorView.setSystemUiVisibility( mShowFlags );
		setVisible( true );
	}

	public void hide() {
		// The layout bits are kept while hiding, so the content does not move when the bars go.
		mAnchorView.setSystemUiVisibility( mShowFlags | mHideFlags );
		setVisible( false );
	}

	@Override
	public void onSystemUiVisibilityChange( int visibility ) {
		// Only the hide bits are read: with flags 6, a system report of 0 after a swipe counts as
		// visible. An empty hide set always reads as visible.
		setVisible( (visibility & mHideFlags) == 0 );
	}

	private void setVisible( boolean visible ) {
		// Only a change is reported, so a listener that calls show() or hide() again does not loop.
		if ( visible != mVisible ) {
			mVisible = visible;
			if ( mOnVisibilityChangeListener != null ) {
				mOnVisibilityChangeListener.onVisibilityChange( visible );
			}
		}
	}
}
