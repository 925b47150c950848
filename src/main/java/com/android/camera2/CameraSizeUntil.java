package com.android.camera2;

import android.hardware.Camera;

import java.util.List;

/**
 * 相机尺寸工具
 */
public class CameraSizeUntil {

	/** The size with the most pixels, or null for a null or empty list. */
	public static Camera.Size getMaxPictureSize(List<Camera.Size> sizes) {
		Camera.Size max = null;
		if (sizes == null)
			return null;
		for (Camera.Size s : sizes) {
			// Ties keep the earlier size; an empty list returns null.
			if (max == null || s.width * s.height > max.width * max.height)
				max = s;
		}
		return max;
	}
}
