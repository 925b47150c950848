// Stand-in for the umeng share SDK (com.umeng.socialize), which is not on Maven: only the members the app calls.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image to share (the app passes screenshots).
 */
public class UMImage {
	private Bitmap bitmap;

	public UMImage(Context context, Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap asBitmap() {
		return bitmap;
	}
}
