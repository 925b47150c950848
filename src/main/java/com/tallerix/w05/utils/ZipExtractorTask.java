/*
 * Runs as an AsyncTask with a non-cancelable progress dialog. doInBackground writes every zip
 * entry below a folder named after the zip and advances the bar by entry count, not bytes.
 * onPostExecute dismisses the dialog, then shows a failure toast or calls UpZipRun on whichever of
 * the two activities the context is.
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
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips the downloaded firmware zip with a progress dialog, then calls the activity's UpZipRun(),
 * which looks for the .bin under <outDir>/<zip name without .zip>/ and starts the OTA update.
 */
public class ZipExtractorTask extends AsyncTask<Void, Integer, Boolean> {

	private final File mInput;
	private final File mOutput;
	private final Context mContext;
	private final boolean mReplaceAll;
	private ProgressDialog mDialog;

	/** Entries keep their paths below out/<zip name>/; replaceAll overwrites files already there. */
	public ZipExtractorTask(String in, String out, Context context, boolean replaceAll) {
		mInput = new File(in);
		String name = mInput.getName();
		// e.g. "/x/fw_1.zip" with out "/y" gives /y/fw_1; a name that doesn't end in .zip is used
		// whole.
		if (name.endsWith(".zip"))
			name = name.substring(0, name.length() - 4);
		mOutput = new File(out, name);
		mContext = context;
		mReplaceAll = replaceAll;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mContext);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setMax(100);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The folder is created before the zip is opened, so it exists even if opening fails or
		// the zip is empty.
		mOutput.mkdirs();
		ZipFile zip = null;
		try {
			zip = new ZipFile(mInput);
			// Directory entries are counted too; the loop only runs when this is above zero, so
			// the progress division never divides by zero.
			int total = zip.size();
			int done = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(mOutput, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else if (mReplaceAll || !file.exists()) {
					// The parent is created here because a file entry can come before, or without,
					// an entry for its folder.
					file.getParentFile().mkdirs();
					InputStream in = null;
					OutputStream out = null;
					try {
						in = zip.getInputStream(entry);
						out = new FileOutputStream(file);
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1)
							out.write(buf, 0, n);
					} finally {
						if (out != null)
							out.close();
						if (in != null)
							in.close();
					}
				}
				// e.g. the 3rd of 8 entries gives 300/8 = 37.
				publishProgress(++done * 100 / total);
			}
			return true;
		} catch (IOException e) {
			L.e("ZipExtractorTask", mInput + ": " + e);
			return false;
		} finally {
			if (zip != null) {
				try {
					// A failure to close is ignored so that it cannot change a result already
					// returned.
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		mDialog.dismiss();
		if (!ok) {
			ToastUtil.show(mContext, mContext.getString(R.string.ota_update_fail));
		} else if (mContext instanceof SystemSetActivity) {
			((SystemSetActivity) mContext).UpZipRun();
		} else if (mContext instanceof MainActivity) {
			((MainActivity) mContext).UpZipRun();
		}
	}
}
