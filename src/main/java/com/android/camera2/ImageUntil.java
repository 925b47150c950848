package com.android.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.utils.ImageUtil;
import com.tallerix.w05.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saving photos from the camera and decoding small thumbnails of them.
 */
public class ImageUntil {

	private static final String TAG = "ImageUntil";

	/** Writes the JPEG to DCIM/Camera/fileName, records it as the last photo and adds it to the gallery. */
	public static void saveImage(Context context, byte[] data, String fileName) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// The mkdirs result is ignored. If the folder can't be made, opening the stream fails and
		// is caught below.
		dir.mkdirs();
		File file = new File(dir, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			L.e(TAG, "saveImage: " + e);
			// On a write failure the photo is neither recorded as the last one nor scanned.
			return;
		} finally {
			// A failure on close is ignored, and the file is still recorded and scanned.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		String path = file.getAbsolutePath();
		UserDefaults.getUserDefault().setLastPhotoPath(path);
		// The scan makes the new file show up in the gallery; no completion callback is used.
		MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { "image/jpeg" }, null);
	}

	/**
	 * Thumbnail of at least about w x h from the captured JPEG bytes; size is the picture size (null:
	 * read from the bytes). Turned by rotation degrees, as the camera sensor image is not upright.
	 */
	public static Bitmap getThumbFromPath(byte[] data, Camera.Size size, int w, int h, int rotation) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (size == null) {
			// A bounds-only decode fills outWidth and outHeight without allocating pixels; it must
			// be switched off again before the real decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			opts.inJustDecodeBounds = false;
		}
		// For example, 4000x3000 with 200x200 wanted gives a sample of 8, decoding to 500x375.
		opts.inSampleSize = size != null ? sampleSize(size.width, size.height, w, h)
				: sampleSize(opts.outWidth, opts.outHeight, w, h);
		return rotate(BitmapFactory.decodeByteArray(data, 0, data.length, opts), rotation);
	}

	/** Thumbnail of at least about w x h of the image file, upright as its EXIF orientation says. */
	public static Bitmap getThumbFromPath(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, w, h);
		int degrees = 0;
		try {
			// Only the three plain rotations are handled; mirrored values and a missing tag give
			// 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
			// If EXIF can't be read, the image is decoded unrotated.
			L.e(TAG, "exif: " + e);
		}
		return rotate(BitmapFactory.decodeFile(path, opts), degrees);
	}

	/** Largest power of 2 that keeps both sides at least the wanted size (either way round). */
	private static int sampleSize(int srcW, int srcH, int w, int h) {
		// Long side is compared with long side and short with short, so a portrait request fits a
		// landscape source.
		int srcLong = Math.max(srcW, srcH), srcShort = Math.min(srcW, srcH);
		int wantLong = Math.max(w, h), wantShort = Math.min(w, h);
		int sample = 1;
		// If the bounds decode failed, the sizes are -1, the loop never runs, and the sample stays
		// 1.
		while (srcLong / (sample * 2) >= wantLong && srcShort / (sample * 2) >= wantShort)
			sample *= 2;
		return sample;
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		// A null bitmap passes through; 0 and 360 degrees need no new bitmap.
		if (bitmap == null || degrees % 360 == 0)
			return bitmap;
		Bitmap rotated = ImageUtil.getRotateBitmap(bitmap, degrees);
		// The source is recycled only once the rotated copy exists, and callers get only the copy.
		bitmap.recycle();
		return rotated;
	}
}
