package com.android.camera2;

import android.content.Context;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.tallerix.w05.utils.L;

import java.io.IOException;
import java.util.List;

/**
 * Drives the camera (android.hardware.Camera) for Camera2Activity: open / switch front and back,
 * preview, focus and capture. One instance for the process, so the chosen camera survives a
 * restart of the activity until cleanCameraOption().
 */
public class CameraOperate {

	private static final String TAG = "CameraOperate";
	/**
	 * Created lazily under the class lock; it holds the open camera and the chosen facing between
	 * activities.
	 */
	private static CameraOperate instance;

	private Camera mCamera;
	private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Reused for every lookup. After openCamera it describes the opened camera, which the
	 * orientation math relies on.
	 */
	private Camera.CameraInfo mInfo = new Camera.CameraInfo();
	private List<Camera.Size> mPictureSizes;
	/** Device orientation from the OrientationEventListener, 0..359. */
	private int mDeviceOrientation = 0;
	/** Rotation (0/90/180/270) set on the last capture. */
	private int mPictureRotation = 0;

	private CameraOperate() {
	}

	public static synchronized CameraOperate getInstance() {
		if (instance == null)
			instance = new CameraOperate();
		return instance;
	}

	/** Opens the camera facing the current way (the first camera if none does). */
	public void openCamera() {
		// No-op while a camera is open. To change facing, stopCamera has to run first, as
		// changeCamera does.
		if (mCamera != null)
			return;
		// Falls back to camera 0 when no camera faces mFacing.
		int id = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, mInfo);
			if (mInfo.facing == mFacing) {
				id = i;
				break;
			}
		}
		// Re-read because, when nothing matched, the loop left mInfo describing the last camera
		// examined.
		Camera.getCameraInfo(id, mInfo);
		// Camera.open failures are not caught here and reach the caller.
		mCamera = Camera.open(id);
		mPictureSizes = mCamera.getParameters().getSupportedPictureSizes();
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		if (mCamera != null)
			mCamera.setPreviewDisplay(holder);
	}

	/** Sets orientation and sizes (largest picture, preview of the same shape) and starts the preview. */
	public void startPreview(Context context, SurfaceView view) {
		if (mCamera == null)
			return;
		try {
			// Preview is stopped first because preview size and orientation are changed below.
			mCamera.stopPreview();
			mCamera.setDisplayOrientation(getDisplayOrientation(context));
			Camera.Parameters params = mCamera.getParameters();
			Camera.Size picture = CameraSizeUntil.getMaxPictureSize(mPictureSizes);
			if (picture != null) {
				params.setPictureSize(picture.width, picture.height);
				// The preview gets the picture's aspect ratio so it is not stretched, e.g. a
				// 4000x3000 picture gives a ratio of about 1.333 and a 4:3 preview.
				Camera.Size preview = getPreviewSize(params.getSupportedPreviewSizes(),
						(float) picture.width / picture.height);
				if (preview != null)
					params.setPreviewSize(preview.width, preview.height);
			}
			List<String> focusModes = params.getSupportedFocusModes();
			// Only set when listed as supported, since setParameters rejects unsupported values.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(params);
			mCamera.startPreview();
		} catch (RuntimeException e) {
			// Failures are only logged, and the preview may be left stopped.
			L.e(TAG, "startPreview: " + e);
		}
	}

	public void stopPreview() {
		if (mCamera != null)
			mCamera.stopPreview();
	}

	public void stopCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/** Releases the camera if still open and goes back to the back camera. */
	public void cleanCameraOption() {
		stopCamera();
		mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/** Switches between the back and front camera; the caller then sets the display and preview. */
	public void changeCamera() {
		// With a single camera there is nothing to switch to, so the open camera is left as it is.
		if (Camera.getNumberOfCameras() < 2)
			return;
		stopPreview();
		stopCamera();
		mFacing = mFacing == Camera.CameraInfo.CAMERA_FACING_BACK
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		openCamera();
	}

	public void autoFocus(Camera.AutoFocusCallback callback) {
		if (mCamera == null)
			return;
		try {
			mCamera.autoFocus(callback);
		} catch (RuntimeException e) {
			L.e(TAG, "autoFocus: " + e);
		}
	}

	/** Takes a picture turned to how the phone is held (see getPictureOritation()). */
	public void takePhoto(Context context, Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (mCamera == null)
			return;
		try {
			// Rounds to the nearest quarter turn: 44 gives 0, 45 gives 90, and 315 gives 360,
			// which the % 360 below treats as 0.
			int orientation = (mDeviceOrientation + 45) / 90 * 90;
			// The front sensor is mirrored, so the device turn is subtracted. Front with sensor
			// 270 and device 90 gives 180; back with sensor 90 and device 90 gives 180.
			if (mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				mPictureRotation = (mInfo.orientation - orientation + 360) % 360;
			else
				mPictureRotation = (mInfo.orientation + orientation) % 360;
			Camera.Parameters params = mCamera.getParameters();
			params.setRotation(mPictureRotation);
			mCamera.setParameters(params);
			mCamera.takePicture(shutter, raw, jpeg);
		} catch (RuntimeException e) {
			L.e(TAG, "takePhoto: " + e);
		}
	}

	/** Supported picture sizes of the open (or last opened) camera; null before the first open. */
	public List<Camera.Size> getTakeSizes() {
		return mPictureSizes;
	}

	/** Rotation of the last capture: the sensor image turned by it is upright. */
	public int getPictureOritation() {
		return mPictureRotation;
	}

	public void setSurfaceViewOrientation(int orientation) {
		// ORIENTATION_UNKNOWN, reported when the phone lies flat, is ignored, so the last known
		// orientation stays.
		if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
			mDeviceOrientation = orientation;
	}

	/** Display orientation for the preview, as in the Camera.setDisplayOrientation docs. */
	private int getDisplayOrientation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// The front preview is mirrored. Front with sensor 270 at ROTATION_0 gives 90; back with
		// sensor 90 at ROTATION_0 gives 90.
		if (mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (mInfo.orientation + degrees) % 360) % 360;
		return (mInfo.orientation - degrees + 360) % 360;
	}

	/** The largest preview size among those whose width/height is closest to ratio; null if none. */
	private Camera.Size getPreviewSize(List<Camera.Size> sizes, float ratio) {
		if (sizes == null)
			return null;
		// The first pass finds the smallest ratio difference. The second keeps sizes within 0.01
		// of it and picks the most pixels.
		float minDiff = Float.MAX_VALUE;
		for (Camera.Size s : sizes)
			minDiff = Math.min(minDiff, Math.abs((float) s.width / s.height - ratio));
		Camera.Size best = null;
		for (Camera.Size s : sizes) {
			if (Math.abs((float) s.width / s.height - ratio) <= minDiff + 0.01f
					&& (best == null || s.width * s.height > best.width * best.height))
				best = s;
		}
		return best;
	}
}
