/*
 * Runs as an AsyncTask. onPreExecute shows a non-cancelable 0–100 progress dialog, and
 * doInBackground streams the HTTP body into outDir under the last path segment of the URL.
 * onProgressUpdate moves the bar. onPostExecute dismisses the dialog, then shows a failure toast
 * or calls showUnzipDialog on whichever of the two activities the context is.
 */
package com.tallerix.w05.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.prireto.p0063.R;
import com.tallerix.zs.MainActivity;
import com.tallerix.zs.SystemSetActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the firmware zip from url into outDir with a progress dialog, then hands over to the
 * calling activity's showUnzipDialog(), which unzips it with ZipExtractorTask.
 */
public class DownLoaderTask extends AsyncTask<Void, Integer, Boolean> {

	private final String mUrl;
	private final String mOutDir;
	private final Context mContext;
	private ProgressDialog mDialog;

	public DownLoaderTask(String url, String outDir, Context context) {
		mUrl = url;
		mOutDir = outDir;
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mContext);
		mDialog.setTitle(R.string.download_update);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setMax(100);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(mUrl);
			File dir = new File(mOutDir);
			// The result is not checked because false is normal for a folder that already exists;
			// a real failure shows up as an IOException when the file is opened.
			dir.mkdirs();
			// The same name showUnzipDialog() works out from the URL.
			File file = new File(dir, new File(url.getFile()).getName());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				L.e("DownLoaderTask", "HTTP " + conn.getResponseCode() + " for " + mUrl);
				return false;
			}
			// This is -1 when the server sends no length, so the loop skips every progress update
			// and the bar stays at 0.
			int total = conn.getContentLength();
			InputStream in = null;
			OutputStream out = null;
			try {
				in = conn.getInputStream();
				out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					// done is a long, so done*100 cannot overflow past about 21 MB; e.g. 4,096,000
					// of 8,192,000 bytes gives 50.
					if (total > 0)
						publishProgress((int) (done * 100 / total));
				}
			} finally {
				// A close error goes to the outer catch and makes the result false.
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			}
			L.i("DownLoaderTask", "saved " + file + " (" + file.length() + " bytes)");
			return true;
		} catch (IOException e) {
			L.e("DownLoaderTask", mUrl + ": " + e);
			return false;
		} finally {
			// This runs on every return path, including the non-200 and exception ones.
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// AsyncTask calls this on the UI thread, so the dialog can be touched here.
		mDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		mDialog.dismiss();
		if (!ok) {
			// On success with any other kind of context, the task just ends after the dialog
			// closes.
			ToastUtil.show(mContext, mContext.getString(R.string.ota_update_fail));
		} else if (mContext instanceof SystemSetActivity) {
			((SystemSetActivity) mContext).showUnzipDialog();
		} else if (mContext instanceof MainActivity) {
			((MainActivity) mContext).showUnzipDialog();
		}
	}
}
