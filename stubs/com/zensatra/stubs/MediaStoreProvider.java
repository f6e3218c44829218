/*
 * Lists one row per track in Phone.tracks, with ids from 1, filling only known projected columns;
 * unlike the real media store, it ignores uri, selection, args and order.
 */
package com.zensatra.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;

/**
 * Stand-in for the phone's media store: its audio table lists the tracks in stubs/tracks.
 */
public class MediaStoreProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		int id = 1;
		for (Phone.Track track : Phone.tracks) {
			String file = track.file.getName();
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				switch (projection[i]) {
				case Audio.Media.TITLE:
					row[i] = file.substring(0, file.lastIndexOf('.'));
					break;
				case Audio.Media.DURATION:
					row[i] = track.duration();
					break;
				case Audio.Media.ARTIST:
					row[i] = "Stand-in";
					break;
				case Audio.Media._ID:
					row[i] = id;
					break;
				case Audio.Media.DISPLAY_NAME:
					row[i] = file;
					break;
				case Audio.Media.DATA:
					row[i] = track.file.getPath();
					break;
				default:
					break;
				}
			}
			cursor.addRow(row);
			id++;
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
