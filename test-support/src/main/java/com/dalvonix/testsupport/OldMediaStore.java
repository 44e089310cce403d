package com.dalvonix.testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The media store as the apps' 2011 platform had it, for the save tests: it takes the saved file's
 * path in "_data" (Robolectric's own media provider refuses that column) and keeps each row.
 */
public class OldMediaStore extends ContentProvider {
	public final List<ContentValues> rows = new ArrayList<ContentValues>();

	/** Puts a new one in place of the media provider and returns it. */
	public static OldMediaStore install() {
		OldMediaStore media = new OldMediaStore();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		return media;
	}

	@Override public boolean onCreate() { return true; }
	@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
	@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
	@Override public String getType(Uri uri) { return null; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
