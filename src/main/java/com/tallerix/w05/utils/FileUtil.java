package com.tallerix.w05.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具: deleting folders and saving bitmaps into FileUtils.createRootPath().
 */
public class FileUtil {

	private static final String HEAD_IMAGE_NAME = "head_image.png";

	/** Deletes a file, or a folder with everything in it; a missing file is ignored. */
	public static void DeleteFile(File file) {
		if (file == null || !file.exists())
			return;
		// listFiles returns null for a plain file, so only folders recurse. Children are deleted
		// first because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				DeleteFile(child);
		}
		// The delete result is ignored, so a file that cannot be removed stays without any error.
		file.delete();
	}

	/** Saves the head image as PNG, replacing the previous one; returns its path, or null on failure. */
	public static String saveBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null)
			return null;
		File file = new File(FileUtils.createRootPath(), HEAD_IMAGE_NAME);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			L.e("FileUtil", "saveBitmap: " + e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
