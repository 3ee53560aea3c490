/*
 * These tests cover the playlist screen. The saved id list is resolved against the media store,
 * and open() waits until the list adapter is set. They check that saved order is kept and unknown
 * ids dropped, that every cursor is closed, and that the external store wins only when mounted.
 * Swiping a row brings up MyDeletedViewAdapter's Remove and Cancel buttons, and the row played
 * last cannot be removed. The add image asks for the storage permissions and opens the add screen
 * only when both are granted.
 */
package com.ci.videoplayer;

import static com.ci.videoplayer.MediaRows.EXTERNAL;
import static com.ci.videoplayer.MediaRows.INTERNAL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

	static VideoListActivity open() throws Exception {
		final VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		MediaRows.waitFor(() -> activity.lstVideoSongList.getAdapter() != null);
		return activity;
	}

	static String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtSongTitle)).getText().toString();
	}

	@Test
	public void showsTheSavedVideosInSavedOrderWithTheIcon() throws Exception {
		MediaRows.store(new Object[]{EXTERNAL, 1, "b.mp4"}, new Object[]{EXTERNAL, 2, "a.mp4"}, new Object[]{INTERNAL, 3, "c.mp4"});
		// Id 99 has no row, so only two videos show, in saved order: c.mp4 (id 3) before b.mp4 (id
		// 1).
		MediaRows.savePlaylist("[3,99,1]");
		VideoListActivity activity = open();
		ListView list = activity.lstVideoSongList;
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("c.mp4", title(list, 0));
		assertEquals("b.mp4", title(list, 1));
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.img_list_all);
		assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The non-empty check keeps the loop below from passing with no cursors to check.
		assertFalse(MediaRows.cursors.isEmpty());
		for (Cursor cursor : MediaRows.cursors)
			assertTrue(cursor.isClosed());
	}

	@Test
	public void looksInTheExternalStoreFirstOnlyWhenItIsMounted() throws Exception {
		// Both stores hold id 5. Mounted, the external row is used. MEDIA_MOUNTED_READ_ONLY is a
		// different state from MEDIA_MOUNTED, so the second screen falls back to the internal row.
		MediaRows.store(new Object[]{EXTERNAL, 5, "external.mp4"}, new Object[]{INTERNAL, 5, "internal.mp4"});
		MediaRows.savePlaylist("[5]");
		assertEquals("external.mp4", title(open().lstVideoSongList, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals("internal.mp4", title(open().lstVideoSongList, 0));
	}

	/** Swipes the row across the list and answers its confirmation with the given button. */
	static void swipeAndAnswer(ListView list, int position, int button) throws Exception {
		// getChildAt counts from the first visible row, so the adapter position is offset by it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		// A down near the left edge and an up near the right edge 10 ms later, at the row's middle
		// height, make a swipe across the row. Idling then lets the Remove and Cancel view replace
		// the row.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// findViewById returns the first match, so this relies on only one swiped row showing its
		// buttons at a time.
		list.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aConfirmedSwipeRemovesTheVideoButNotTheOnePlayedLastAndCancelKeepsIt() throws Exception {
		MediaRows.store(new Object[]{EXTERNAL, 1, "a.mp4"}, new Object[]{EXTERNAL, 2, "b.mp4"}, new Object[]{EXTERNAL, 3, "c.mp4"});
		MediaRows.savePlaylist("[1,2,3]");
		// Marks row 0 as the video played last, the one the list refuses to remove.
		VideoPlayMainActivity.play_position = 0;
		ListView list = open().lstVideoSongList;
		shadowOf(Looper.getMainLooper()).idle();

		// Removing position 1 (b.mp4, id 2) leaves [1,3], and c.mp4 moves up to the second row.
		swipeAndAnswer(list, 1, R.id.btnConfirmDelete);
		assertEquals("[1,3]", MediaRows.playlist().getString("list", null));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("c.mp4", ((TextView) list.getChildAt(1).findViewById(R.id.txtSongTitle)).getText().toString());

		swipeAndAnswer(list, 0, R.id.btnConfirmDelete);
		// Row 0 is refused with a toast and stays in the list.
		assertEquals("Video is playing", ShadowToast.getTextOfLatestToast());
		// Cancel puts the row back and leaves both the saved list and the adapter unchanged.
		swipeAndAnswer(list, 1, R.id.btnCancelDelete);
		assertEquals("[1,3]", MediaRows.playlist().getString("list", null));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.txtSongTitle)).getText().toString());
		assertEquals("c.mp4", ((TextView) list.getChildAt(1).findViewById(R.id.txtSongTitle)).getText().toString());
	}

	@Test
	public void theAddImageAsksForStorageThenOpensTheAddScreenOnlyWhenGranted() throws Exception {
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		activity.imgAddVideo.performClick();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		// Clears the started activities, so the null check below concerns only the permission
		// result.
		shadowOf(activity).clearNextStartedActivities();

		// One denied permission out of two is enough for the no-permission alert and no add
		// screen.
		activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
		assertEquals(activity.getString(R.string.no_permission_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Grants in the app too, so a permission check done while handling the result also sees
		// both as granted.
		shadowOf(activity.getApplication()).grantPermissions(asked);
		activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals(AddVideoSongActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
