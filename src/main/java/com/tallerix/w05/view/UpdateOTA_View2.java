package com.tallerix.w05.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round OTA progress bar of the second OTA screen; it is the same as UpdateOTA_View.
 */
public class UpdateOTA_View2 extends UpdateOTA_View {

	/**
	 * This adds nothing; any change in behaviour belongs in UpdateOTA_View.
	 */
	public UpdateOTA_View2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
