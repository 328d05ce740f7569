/*
 * Builds the content URI from the package name plus ".config" and answers every open on it with a
 * descriptor for ad1.cfg in the app's files directory, in the mode the caller asked for. The row
 * operations change nothing, and getType always names a plain byte stream.
 */
package com.nortetra.adcontrol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the one config file that the app's instances in the two profiles share, through a URI
 * grant. Whatever the URI's path, it opens that file; it has no rows.
 */
public class Ad1Provider extends ContentProvider {

  private static final String CONFIG_FILE = "ad1.cfg";

  public static Uri getConfigUri(Context context) {
    return Uri.parse("content://" + context.getPackageName() + ".config/" + CONFIG_FILE);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // parseMode turns strings such as "r", "w" or "rw" into flags; "w" also creates and truncates
    // the file, while a read-only open of a missing file throws FileNotFoundException.
    return ParcelFileDescriptor.open(
        new File(getContext().getFilesDir(), CONFIG_FILE),
        ParcelFileDescriptor.parseMode(mode)
    );
  }

  @Override
  public String getType(Uri uri) {
    return "application/octet-stream";
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
