/*
 * These Robolectric tests cover the screen that adds videos to the playlist. Before each test the
 * media store gets two external and two internal rows. open() checks that a progress dialog comes
 * up during setup and is gone once the list adapter arrives. The tests check that the rows are
 * sorted by name within each store, the Done button's visibility, the ids saved to the "list"
 * preference and that both Done and back return to VideoListActivity.
 */
package com.ci.videoplayer;

import static com.ci.videoplayer.MediaRows.EXTERNAL;
import static com.ci.videoplayer.MediaRows.INTERNAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddVideoSongActivityTest {

	@Before
	public void fillTheStore() {
		// Ids run against name order (b is 1, a is 2), so a sort by id or by insertion order would
		// give a different title string from a sort by name.
		MediaRows.store(new Object[]{EXTERNAL, 1, "b.mp4"}, new Object[]{EXTERNAL, 2, "a.mp4"},
				new Object[]{INTERNAL, 3, "d.mp4"}, new Object[]{INTERNAL, 4, "c.mp4"});
	}

	static AddVideoSongActivity open() throws Exception {
		final AddVideoSongActivity activity = Robolectric.buildActivity(AddVideoSongActivity.class).setup().get();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Loading finishes on another thread, so waitFor runs the main looper until the adapter is
		// set.
		MediaRows.waitFor(() -> activity.lstAudioSongList.getAdapter() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row for each call, so each lookup gets
		// a fresh view for that position.
		return list.getAdapter().getView(position, null, list);
	}

	static String titles(ListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.append(((TextView) row(list, i).findViewById(R.id.txtSongTitle)).getText()).append(' ');
		return titles.toString().trim();
	}

	@Test
	public void listsTheExternalVideosWhenMountedThenTheInternalOnesEachByName() throws Exception {
		assertEquals("a.mp4 b.mp4 c.mp4 d.mp4", titles(open().lstAudioSongList));
		// With the storage unmounted, a newly opened screen lists only the internal rows, still
		// sorted by name.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("c.mp4 d.mp4", titles(open().lstAudioSongList));
	}

	@Test
	public void doneShowsWhileARowIsCheckedAndAddsTheNewCheckedIds() throws Exception {
		// With id 1 already saved, checking row 1 (b.mp4, id 1) and row 3 (d.mp4, id 3) must save
		// [1,3]. Id 1 is not added twice and id 2 from row 0, unchecked again, is left out.
		MediaRows.savePlaylist("[1]");
		final AddVideoSongActivity activity = open();
		ListView list = activity.lstAudioSongList;
		assertEquals(View.GONE, activity.txtDoneList.getVisibility());
		CheckBox first = (CheckBox) row(list, 0).findViewById(R.id.imgAddSongToList);
		first.setChecked(true);
		// Done appears as soon as one row is checked and goes away once none is.
		assertEquals(View.VISIBLE, activity.txtDoneList.getVisibility());
		first.setChecked(false);
		assertEquals(View.GONE, activity.txtDoneList.getVisibility());

		((CheckBox) row(list, 1).findViewById(R.id.imgAddSongToList)).setChecked(true);
		((CheckBox) row(list, 3).findViewById(R.id.imgAddSongToList)).setChecked(true);
		activity.txtDoneList.performClick();
		// Done's work completes through the looper runs in waitFor, so the playlist is read only
		// once the activity is finishing.
		MediaRows.waitFor(activity::isFinishing);
		assertEquals("[1,3]", MediaRows.playlist().getString("list", null));
		assertEquals(VideoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theBackImageReturnsToThePlaylistUnchanged() throws Exception {
		MediaRows.savePlaylist("[1]");
		AddVideoSongActivity activity = open();
		((CheckBox) row(activity.lstAudioSongList, 0).findViewById(R.id.imgAddSongToList)).setChecked(true);
		// Back finishes the screen and opens the playlist without saving the checked row, so the
		// list stays [1].
		activity.imgBack.performClick();
		assertTrue(activity.isFinishing());
		assertEquals(VideoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("[1]", MediaRows.playlist().getString("list", null));
	}
}
