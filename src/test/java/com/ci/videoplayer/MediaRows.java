package com.ci.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.ci.videoplayer.stubs.MediaStoreProvider;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: fills the media store stand-in, saves a playlist and waits on the main looper. */
final class MediaRows {
	static final Uri EXTERNAL = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	static final Uri INTERNAL = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

	private MediaRows() {
	}

	/** Registers the stand-in with the storage mounted; each row is {uri, id, name}. */
	static void store(Object[]... rows) {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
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
