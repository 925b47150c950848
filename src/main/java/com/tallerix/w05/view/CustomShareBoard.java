package com.tallerix.w05.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.prireto.p0063.R;
import com.tallerix.w05.utils.ShareUtils;
import com.tallerix.w05.utils.ShareUtils.ShareType;
import com.umeng.socialize.media.UMImage;

/**
 * Full-screen popup with one button per share platform. A button shares the title, content,
 * link and image through ShareUtils and closes the board; a tap outside the buttons closes it.
 */
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {
	private Activity activity;
	private String title;
	private String content;
	private String url;
	private Bitmap bitmap;
	private UMImage umImage;

	public CustomShareBoard(Activity activity, String title, String content, String url) {
		this(activity, title, content, url, null);
	}

	/**
	 * The bitmap may be null; an image can still come later from setBitmap or setUMImage.
	 */
	public CustomShareBoard(Activity activity, String title, String content, String url,
			Bitmap bitmap) {
		super(activity);
		this.activity = activity;
		this.title = title;
		this.content = content;
		this.url = url;
		this.bitmap = bitmap;
		View rootView = LayoutInflater.from(activity).inflate(R.layout.custom_board, null);
		int[] buttonIds = { R.id.rl_dismss, R.id.wechat, R.id.wechat_circle, R.id.qq,
				R.id.qzone, R.id.weibo, R.id.facebook, R.id.twitter, R.id.line,
				R.id.instagram, R.id.whatsapp };
		for (int id : buttonIds) {
			// Every id listed must exist in custom_board, or findViewById returns null and this
			// line throws.
			rootView.findViewById(id).setOnClickListener(this);
		}
		setContentView(rootView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable, so the popup receives the back key.
		setFocusable(true);
		setOutsideTouchable(true);
		// A background is needed for the back key and outside touches to dismiss the popup.
		setBackgroundDrawable(new ColorDrawable(0x80000000));
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * May be called while the board is showing; the image is read when a platform is chosen.
	 */
	public void setUMImage(UMImage umImage) {
		this.umImage = umImage;
	}

	@Override
	public void onClick(View v) {
		ShareType type = null;
		// rl_dismss has no case, so type stays null and that click only closes the board.
		switch (v.getId()) {
		case R.id.wechat:
			type = ShareType.WEICHAR;
			break;
		case R.id.wechat_circle:
			type = ShareType.WEICHAR_CIRCLE;
			break;
		case R.id.qq:
			type = ShareType.QQ;
			break;
		case R.id.qzone:
			type = ShareType.QQ_ZONG;
			break;
		case R.id.weibo:
			type = ShareType.SINA;
			break;
		case R.id.facebook:
			type = ShareType.FACEBOOK;
			break;
		case R.id.twitter:
			type = ShareType.TWITTER;
			break;
		case R.id.line:
			type = ShareType.LINE;
			break;
		case R.id.instagram:
			type = ShareType.INSTAGRAM;
			break;
		case R.id.whatsapp:
			type = ShareType.WHATSAPP;
			break;
		}
		if (type != null) {
			// A UMImage that was set takes priority over the bitmap. With neither, the share
			// carries no image.
			UMImage image = umImage;
			if (image == null && bitmap != null) {
				// The image is built on each click from the bitmap held at that moment.
				image = new UMImage(activity, bitmap);
			}
			new ShareUtils(activity, type, title, content, url, image);
		}
		// The board closes after every click, whether or not a platform was chosen.
		dismiss();
	}
}
