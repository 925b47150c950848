// Stand-in for the pgyer update SDK (com.pgyersdk), which is not on Maven: only the members the app calls.
package com.pgyersdk.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.pgyersdk.javabean.AppBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class UpdateManagerListener {

	public abstract void onUpdateAvailable(String result);

	public abstract void onNoUpdateAvailable();

	/**
	 * Reads the build from the update description: its "data" object, or the top level when
	 * there is none. Missing fields stay null.
	 */
	public static AppBean getAppBeanFromString(String result) {
		AppBean bean = new AppBean();
		try {
			JSONObject json = new JSONObject(result);
			JSONObject data = json.optJSONObject("data");
			if (data == null) {
				data = json;
			}
			bean.setVersionCode(data.optString("versionCode", null));
			bean.setVersionName(data.optString("versionName", null));
			bean.setDownloadURL(data.optString("downloadURL", null));
			bean.setReleaseNote(data.optString("releaseNote", null));
		} catch (JSONException e) {
		}
		return bean;
	}

	/**
	 * Downloads the apk over HTTP with a progress dialog, into the app's external files dir, then
	 * hands it to the package installer.
	 */
	public static void startDownloadTask(final Activity activity, final String url) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				final File apk = new File(activity.getExternalFilesDir(null), "update.apk");
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					long done = 0;
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						if (length > 0) {
							dialog.setProgress((int) (done * 100 / length));
						}
					}
					out.close();
					in.close();
					conn.disconnect();
					ok = true;
				} catch (Exception e) {
				}
				final boolean success = ok;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (success) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						} else {
							Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
}
