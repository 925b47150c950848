// Stand-in for the umeng share SDK (com.umeng.socialize), which is not on Maven: only the members the app calls.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Hands the image and text on through Android's own Intent.ACTION_SEND in a chooser titled with
 * the platform; the image goes in EXTRA_STREAM, as a PNG file the stand-in writes. The listener
 * hears onResult once the chooser is shown, onError when there is nothing to share or the intent
 * cannot start; the chooser reports nothing back, so never onCancel.
 */
public class ShareAction {
	private Activity activity;
	private SHARE_MEDIA platform;
	private UMShareListener listener;
	private String text;
	private String title;
	private String url;
	private UMImage image;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public ShareAction withTargetUrl(String url) {
		this.url = url;
		return this;
	}

	public ShareAction withMedia(UMImage image) {
		this.image = image;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public void share() {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String body = isEmpty(text) ? url : (isEmpty(url) ? text : text + " " + url);
			if (!isEmpty(body)) {
				intent.putExtra(Intent.EXTRA_TEXT, body);
			}
			if (!isEmpty(title)) {
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
			}
			File dir = activity.getExternalCacheDir();
			if (image != null && image.asBitmap() != null && dir != null) {
				// The picture goes as a PNG file, written to the app's cache on the phone's storage.
				File file = new File(dir, "share.png");
				FileOutputStream out = new FileOutputStream(file);
				try {
					image.asBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
			if (!intent.hasExtra(Intent.EXTRA_STREAM) && isEmpty(body)) {
				throw new IllegalStateException("nothing to share");
			}
			// Unlike the SDK, which opens the chosen platform, any app may be picked here; the
			// title is the enum name, e.g. WEIXIN.
			activity.startActivity(Intent.createChooser(intent, String.valueOf(platform)));
		} catch (Exception e) {
			if (listener != null) {
				listener.onError(platform, e);
			}
			return;
		}
		if (listener != null) {
			listener.onResult(platform);
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
