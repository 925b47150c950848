package com.tallerix.w05.utils;

import android.content.Context;

public class DisplayUtil {

	/** dp 转 px, rounded to the nearest pixel */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel. For example, 11 dp at density
		// 1.5 is 16.5, plus 0.5 is 17.0, which gives 17.
		return (int) (dpValue * scale + 0.5f);
	}
}
