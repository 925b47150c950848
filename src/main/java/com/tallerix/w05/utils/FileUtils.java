package com.tallerix.w05.utils;

import com.tallerix.zs.BApplication;

import java.io.File;

/**
 * 文件工具: the app's root folder. FileUtil keeps its files (e.g. the head image) here.
 */
public class FileUtils {

	/** App-private files folder (needs no storage permission), created if missing. */
	public static String createRootPath() {
		// This relies on BApplication.mContext being set before the first call. The folder is
		// internal storage and is removed with the app.
		File root = BApplication.mContext.getFilesDir();
		if (!root.exists())
			root.mkdirs();
		return root.getAbsolutePath();
	}
}
