package com.ci.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.ci.videoplayer.stubs.MediaStoreProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: fills the media store stand-in, saves a playlist and waits on the main looper. */
final class MediaRows {
	static final Uri EXTERNAL = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	static final Uri INTERNAL = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

	/** Every cursor the media store handed out since the last store(). */
	static final List<Cursor> cursors = new ArrayList<>();

	private MediaRows() {
	}

	/** The media store stand-in, keeping each cursor it hands out. */
	public static class Recording extends MediaStoreProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(cursor);
			return cursor;
		}
	}

	/** Registers the stand-in with the storage mounted; each row is {uri, id, name}. */
	static void store(Object[]... rows) {
		cursors.clear();
		Robolectric.setupContentProvider(Recording.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (Object[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("_id", (Integer) row[1]);
			values.put("_display_name", (String) row[2]);
			values.put("_data", "/storage/" + row[2]);
			RuntimeEnvironment.getApplication().getContentResolver().insert((Uri) row[0], values);
		}
	}

	static SharedPreferences playlist() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Constant.PREF_NAME, 0);
	}

	static void savePlaylist(String ids) {
		playlist().edit().putString("list", ids).commit();
	}

	/** Runs the main looper until the condition holds, for tasks that finish on other threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
