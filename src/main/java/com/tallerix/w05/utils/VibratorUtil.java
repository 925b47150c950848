/*
 * Vibrates once for the given duration at default strength, using VibrationEffect on API 26 and
 * later and the older duration call below that.
 */
package com.tallerix.w05.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * 震动 (needs the VIBRATE permission)
 */
public class VibratorUtil {

	public static void Vibrate(Context context, long milliseconds) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vib == null)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vib.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			vib.vibrate(milliseconds);
		}
	}
}
