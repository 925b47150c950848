package com.tallerix.zs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Plays the parts of Android that Robolectric leaves out: the service host, which creates the
 * services that the app starts and binds (AssistService, BleService) and hands their binders to
 * bindService; the phone's storage, mounted and holding the public folders; and the media
 * provider (Media) as far as the app reaches it. startServices sets up all three.
 */
public final class AndroidHost {

	private AndroidHost() {
	}

	/** The phone has NFC hardware, switched on. */
	public static void nfcOn() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
	}

	public static BleService startServices() {
		// the phone's storage: mounted, with the public folders (DCIM, Pictures...) on it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Public folders such as DCIM resolve under the storage root, which is the same tree
		// Media.query walks, so saved photos appear in its listing.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// Registered under MediaStore's authority so the app's resolver calls reach this provider.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		bindable(AssistService.class);
		return bindable(BleService.class);
	}

	private static <T extends Service> T bindable(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		// The service is created first so that onBind gets the intent the app would bind with;
		// bindService then hands back this binder for the component.
		T service = Robolectric.buildService(type, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	/**
	 * Android's media provider, as far as the app reaches it: the scan_file call (MediaStore.scanFile)
	 * gives a file its content uri, and the images query lists the image files on the phone's storage,
	 * newest first. A file keeps the id it was first given.
	 */
	public static class Media extends ContentProvider {
		private final List<String> ids = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id(path)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<File> images = new ArrayList<File>();
			collect(Environment.getExternalStorageDirectory(), images);
			// reversed() flips the whole comparator: newest first, and on equal times the later
			// path comes first, e.g. b.jpg before a.jpg.
			images.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getPath).reversed());
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
			for (File image : images) {
				cursor.addRow(new Object[]{id(image.getAbsolutePath()), image.getAbsolutePath()});
			}
			return cursor;
		}

		/**
		 * Ids start at 1 in order of first sight, so a path scanned before a query keeps the same
		 * id in that query. The method is synchronized to keep the list and its indexes in step
		 * across threads.
		 */
		private synchronized long id(String path) {
			if (!ids.contains(path)) {
				ids.add(path);
			}
			return ids.indexOf(path) + 1;
		}

		private void collect(File dir, List<File> images) {
			File[] files = dir.listFiles();
			// listFiles gives null for an unreadable folder or a non-folder, and such an entry
			// adds nothing.
			if (files == null) {
				return;
			}
			for (File f : files) {
				// the app's own cache on storage is not the gallery's (a phone's media scan skips Android/data)
				if (f.isDirectory() && !f.equals(getContext().getExternalCacheDir())) {
					collect(f, images);
				} else if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png)")) {
					images.add(f);
				}
			}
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
}
