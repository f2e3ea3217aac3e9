/*
 * Acts as the device media store: it is registered for MediaStore's authority, so the app's image
 * insert lands here. insert keeps the inserted values in a static field and returns the given URI
 * with id 1, and getType answers from that field. query returns null, and delete and update return
 * 0.
 */
package com.gmail.g30310.HachuDen01;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** The device's media store (the host's part): keeps the last picture added. */
public class MediaHost extends ContentProvider {
	/**
	 * Static, so the test can read it and reset it to null between photo attempts.
	 */
	static ContentValues added;

	@Override public boolean onCreate() { return true; }
	@Override public Uri insert(Uri uri, ContentValues values) { added = values; return ContentUris.withAppendedId(uri, 1); }
	@Override public String getType(Uri uri) { return added.getAsString("mime_type"); }
	@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
