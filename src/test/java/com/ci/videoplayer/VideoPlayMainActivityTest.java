/*
 * These tests cover the player screen opened the way a tapped playlist row opens it. Each test
 * stores three videos and gives each a 10000 ms ShadowMediaPlayer entry. play() opens the list,
 * taps the row, builds the player from the started intent and calls the surface callbacks by hand.
 * The tests cover the controller's buttons and seek bar, release on destroy, next and previous at
 * the ends, drag gestures for seeking and volume, volume keys, and returning to the playlist.
 */
package com.ci.videoplayer;

import static com.ci.videoplayer.MediaRows.EXTERNAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayMainActivityTest {

	@Before
	public void fillThePlaylist() {
		MediaRows.store(new Object[]{EXTERNAL, 1, "a.mp4"}, new Object[]{EXTERNAL, 2, "b.mp4"}, new Object[]{EXTERNAL, 3, "c.mp4"});
		MediaRows.savePlaylist("[1,2,3]");
		// MediaInfo takes a duration of 10000 ms and a preparation delay of 0, so each video
		// prepares at once and has a known length for seek and time checks.
		for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/storage/" + name), new MediaInfo(10000, 0));
	}

	/**
	 * Holds the controller of the last play() call so a test can drive that player's lifecycle.
	 */
	static ActivityController<VideoPlayMainActivity> launched;

	/** Taps the playlist row, opens the player that the tap starts and gives it its surface. */
	static VideoPlayMainActivity play(int position) throws Exception {
		VideoListActivity playlist = VideoListActivityTest.open();
		ListView list = playlist.lstVideoSongList;
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(playlist).getNextStartedActivity();
		launched = Robolectric.buildActivity(VideoPlayMainActivity.class, intent).setup();
		VideoPlayMainActivity player = launched.get();
		SurfaceHolder holder = player.videoSurface.getHolder();
		// Surface callbacks are called by hand, and playback starts only after the surface is
		// created.
		for (SurfaceHolder.Callback callback : shadowOf(player.videoSurface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		return player;
	}

	static ShadowMediaPlayer.State state(VideoPlayMainActivity player) {
		return shadowOf(player.player).getState();
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void aTappedRowPlaysItsVideoWithTheControllerOnTheContainer() throws Exception {
		VideoPlayMainActivity player = play(1);
		assertEquals("b.mp4", player.txtVideoTitle.getText().toString());
		assertEquals(DataSource.toDataSource("/storage/b.mp4"), shadowOf(player.player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
		// A touch brings up the controller, which is attached to the video container rather than
		// to the activity's root.
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertSame(player.findViewById(R.id.videoSurfaceContainer), player.controller.getParent());
	}

	@Test
	public void theControlsActOnThePlayerAndHideWithTheTopBar() throws Exception {
		VideoPlayMainActivity player = play(1);
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The same touch shows the top bar, which the controller's own hide later hides again.
		assertEquals(View.VISIBLE, player.relTopBar.getVisibility());
		VideoControllerView controller = player.controller;
		ImageButton pause = (ImageButton) controller.findViewById(R.id.pause);
		pause.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(player));
		assertEquals(R.drawable.ic_media_play, shadowOf(pause.getDrawable()).getCreatedFromResId());

		SeekBar bar = (SeekBar) controller.findViewById(R.id.mediacontroller_progress);
		SeekBar.OnSeekBarChangeListener seeking = shadowOf(bar).getOnSeekBarChangeListener();
		// A drag to 500 of 1000 seeks to 5000 of 10000 ms. After stop, the idle runs showProgress,
		// which reads 5000 back as bar value 500 and shows 00:05 of 00:10.
		seeking.onStartTrackingTouch(bar);
		seeking.onProgressChanged(bar, 500, true);
		seeking.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, player.player.getCurrentPosition());
		assertEquals(500, bar.getProgress());
		assertEquals("00:05", ((TextView) controller.findViewById(R.id.time_current)).getText().toString());
		assertEquals("00:10", ((TextView) controller.findViewById(R.id.time)).getText().toString());
		pause.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
		assertEquals(R.drawable.ic_media_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());

		final int[] size = new int[2];
		// This surface records the size given to setFixedSize, so the sizes chosen for full screen
		// and after a configuration change can be checked.
		player.videoSurface = new SurfaceView(player) {
			@Override
			public SurfaceHolder getHolder() {
				return new ShadowSurfaceView.FakeSurfaceHolder() {
					@Override
					public void setFixedSize(int width, int height) {
						size[0] = width;
						size[1] = height;
					}
				};
			}
		};
		ImageButton fullscreen = (ImageButton) controller.findViewById(R.id.fullscreen);
		fullscreen.performClick();
		assertTrue(player.isFullScreen());
		assertEquals(R.drawable.ic_media_fullscreen_shrink, shadowOf(fullscreen.getDrawable()).getCreatedFromResId());
		DisplayMetrics window = Constant.getWindowSize(player);
		assertArrayEquals(new int[]{window.widthPixels, window.heightPixels}, size);
		// Clearing one value shows that the configuration change really sets the size again rather
		// than leaving the old one.
		size[1] = 0;
		player.onConfigurationChanged(player.getResources().getConfiguration());
		assertArrayEquals(new int[]{window.widthPixels, window.heightPixels}, size);

		// Four seconds pass the controller's 3000 ms timeout, so fadeOut detaches it and hides the
		// top bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(controller.getParent());
		assertEquals(View.GONE, player.relTopBar.getVisibility());
	}

	@Test
	public void leavingThePlayerReleasesItsVideo() throws Exception {
		VideoPlayMainActivity player = play(1);
		// As on a device, a released player throws when it is read.
		shadowOf(player.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Next starts the neighbour and leaves pending controller work. After destroy, the idle
		// runs it against a released player that throws when read.
		player.controller.findViewById(R.id.next).performClick();
		launched.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(ShadowMediaPlayer.State.END, state(player));
	}

	@Test
	public void nextAndPreviousOpenTheNeighbourButNotPastTheEnds() throws Exception {
		VideoPlayMainActivity player = play(2);
		// Position 2 is the last row, so next starts nothing. Previous then opens position 1,
		// records it in play_position and finishes this player.
		player.controller.findViewById(R.id.next).performClick();
		assertNull(shadowOf(player).getNextStartedActivity());
		player.controller.findViewById(R.id.prev).performClick();
		assertEquals(1, VideoPlayMainActivity.play_position);
		assertEquals(1, shadowOf(player).getNextStartedActivity().getIntExtra("position", -1));
		assertTrue(player.isFinishing());

		player = play(0);
		player.controller.findViewById(R.id.prev).performClick();
		assertNull(shadowOf(player).getNextStartedActivity());
		player.controller.findViewById(R.id.next).performClick();
		assertEquals(1, shadowOf(player).getNextStartedActivity().getIntExtra("position", -1));
	}

	static void drag(View view, float toX, float toY) {
		// Every drag starts at (300,300) and moves only one axis: x for seeking, y for volume.
		touch(view, MotionEvent.ACTION_DOWN, 300, 300);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void seek(VideoPlayMainActivity player, int position) {
		player.player.seekTo(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dragsSeekHalfASecondWithinTheVideoAndStepTheVolume() throws Exception {
		VideoPlayMainActivity player = play(0);
		seek(player, 3000);
		// Moving left seeks back 500 ms (3000 to 2500). From 300 it stops at 0, and from 9800
		// moving right stops at the 10000 ms duration.
		drag(player.controller, 100, 300);
		assertEquals(2500, player.player.getCurrentPosition());
		seek(player, 300);
		drag(player.controller, 100, 300);
		assertEquals(0, player.player.getCurrentPosition());
		seek(player, 9800);
		drag(player.controller, 500, 300);
		assertEquals(10000, player.player.getCurrentPosition());

		AudioManager audio = player.audioManager;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Moving up raises the music volume by one step, from 5 to 6, and a toast shows the new
		// level. Moving down lowers it back.
		drag(player.controller, 300, 100);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("6", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		drag(player.controller, 300, 500);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Volume keys step the same stream by one each press.
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void thePlaylistButtonAndTheBackKeyReturnToThePlaylist() throws Exception {
		VideoPlayMainActivity player = play(0);
		player.findViewById(R.id.btnSelectMusicFromPlaylist).performClick();
		assertEquals(VideoListActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertTrue(player.isFinishing());

		player = play(0);
		// Both the down and the up of the back key are sent, since a back press is one pair of the
		// two.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(VideoListActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertTrue(player.isFinishing());
	}
}
