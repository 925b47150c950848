package com.tallerix.w05.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog showing a layout at the given gravity. The content view is set in the constructor, so
 * callers can look up its views before show().
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int width, int height, int layout, int style, int gravity) {
		// Same as the full constructor, with 0 for no window animation.
		this(context, width, height, layout, style, gravity, 0);
	}

	/**
	 * The width and height callers pass (200, 300 or 0) are not pixel sizes for the content and
	 * are not used: a dialog at the bottom spans the screen width, any other wraps its content.
	 * animationStyle is a window animation style, 0 for none.
	 */
	public CustomDialog(Context context, int width, int height, int layout, int style,
			int gravity, int animationStyle) {
		super(context, style);
		setContentView(layout);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = gravity;
		params.width = gravity == Gravity.BOTTOM ? WindowManager.LayoutParams.MATCH_PARENT
				: WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The attributes copy must be written back with setAttributes for gravity and size to take
		// effect.
		window.setAttributes(params);
		if (animationStyle != 0) {
			window.setWindowAnimations(animationStyle);
		}
	}
}
