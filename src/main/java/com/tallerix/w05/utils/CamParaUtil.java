/*
 * Picks camera picture and preview sizes by aspect ratio and minimum width, and logs the sizes and
 * focus modes that a Camera.Parameters reports. One lazily created instance is shared. It holds no
 * state, so both pickers give the same answer for the same list.
 */
package com.tallerix.w05.utils;

import android.hardware.Camera;

import com.android.camera2.CameraSizeUntil;

import java.util.List;

/**
 * 相机参数: logs what the camera supports and picks picture / preview sizes.
 */
public class CamParaUtil {

	private static final String TAG = "CamParaUtil";
	private static CamParaUtil instance;

	private CamParaUtil() {
	}

	public static synchronized CamParaUtil getInstance() {
		if (instance == null)
			instance = new CamParaUtil();
		return instance;
	}

	public Camera.Size getPropPreviewSize(List<Camera.Size> list, float ratio, int minWidth) {
		return getPropSize(list, ratio, minWidth);
	}

	public Camera.Size getPropPictureSize(List<Camera.Size> list, float ratio, int minWidth) {
		return getPropSize(list, ratio, minWidth);
	}

	/** The smallest size at least minWidth wide with width/height near ratio; else the largest size. */
	private Camera.Size getPropSize(List<Camera.Size> list, float ratio, int minWidth) {
		Camera.Size best = null;
		for (Camera.Size s : list) {
			// Ratio tolerance is 0.03: for ratio 1.333, 1280x960 (1.333) passes and 1280x720
			// (1.778) fails. Among the sizes that pass, the narrowest wins.
			if (s.width >= minWidth && Math.abs((float) s.width / s.height - ratio) <= 0.03f
					&& (best == null || s.width < best.width))
				best = s;
		}
		// When no size qualifies, the one with the most pixels is returned; an empty list gives
		// null.
		return best != null ? best : CameraSizeUntil.getMaxPictureSize(list);
	}

	public void printSupportPreviewSize(Camera.Parameters params) {
		printSizes("previewSize", params.getSupportedPreviewSizes());
	}

	public void printSupportPictureSize(Camera.Parameters params) {
		printSizes("pictureSize", params.getSupportedPictureSizes());
	}

	public void printSupportFocusMode(Camera.Parameters params) {
		// Iterates the list directly, so a null list from the parameters throws
		// NullPointerException.
		for (String mode : params.getSupportedFocusModes())
			L.i(TAG, "focusMode: " + mode);
	}

	private void printSizes(String what, List<Camera.Size> list) {
		for (Camera.Size s : list)
			L.i(TAG, what + ": " + s.width + "x" + s.height);
	}
}
