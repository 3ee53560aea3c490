/*
 * Stand-in for the phone's media store, which has no provider under Robolectric: a small working
 * replacement of its video table for the authority "media". A run registers it (Robolectric's
 * setupContentProvider) and inserts rows (_id, _display_name, _data) under
 * MediaStore.Video.Media.EXTERNAL_CONTENT_URI or INTERNAL_CONTENT_URI; queries are answered from
 * those rows with the projection, selection and sort order given. It keeps no thumbnails.
 */
package com.ci.videoplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
	private static final String[] VOLUMES = {"external", "internal"};
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		for (int i = 0; i < VOLUMES.length; i++)
			matcher.addURI("media", VOLUMES[i] + "/video/media", i);
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String volume : VOLUMES)
					db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private String table(Uri uri) {
		int match = matcher.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown media uri " + uri);
		return VOLUMES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The media store stand-in only inserts and queries");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The media store stand-in only inserts and queries");
	}
}
