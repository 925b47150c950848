/*
 * Shows a live preview from an android.hardware.Camera on this surface, with pinch zoom,
 * tap-to-focus, switching between cameras and JPEG capture returned as a rotated Bitmap. The
 * surface callbacks drive the camera's life: surfaceCreated opens a camera and reopens it through
 * changeCamera, surfaceChanged picks preview and picture sizes and starts the preview, and
 * surfaceDestroyed releases it. Touches go first to onTouchEvent for pinch zoom and otherwise to a
 * GestureDetector, whose single tap reports to the CameraSurfaceCallBack and sets focusType to
 * FOCUSING. The autofocus result then moves focusType to success or failure, and a delayed handler
 * message returns it to NONE.
 */
package com.tallerix.w05.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tallerix.w05.utils.CamParaUtil;
import com.tallerix.w05.utils.ImageUtil;
import com.tallerix.w05.utils.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback,GestureDetector.OnGestureListener{

	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	private Camera.Parameters mParams;
	/**
	 * True while a preview has been started; surfaceChanged checks it to stop the old preview
	 * before reconfiguring.
	 */
	private boolean isPreviewing = false;
	/**
	 * Set to the 1.333 aspect ratio once surfaceChanged has configured an open camera, and back to
	 * -1 when the camera is released.
	 */
	public float mPreviwRate = -1f;
	private Context selfContext = null; 
	/**
	 * The cameraPosition at the moment takePicture ran, so the JPEG callback rotates for the
	 * camera that took the shot.
	 */
	private Integer takeCameraPosition;
	// 最开始摄像头的位置是背面
	private int cameraPosition = 0;
	private GestureDetector gestureDetector;
	/**
	 * Each change is made inside the call to callBack.onChangeFocus, so the callback always sees
	 * the new state.
	 */
	private FocusType focusType = FocusType.NONE;

	/**
	 * Message code that the handler turns into a reset of focusType to NONE.
	 */
	private final int HANDLER_FOCUS_NONE = 111;
	/**
	 * Handler(Callback) binds to the Looper of the thread that builds this view, so the delayed
	 * focus reset runs on that thread.
	 */
	private Handler handler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case HANDLER_FOCUS_NONE:
				callBack.onChangeFocus(focusType = FocusType.NONE);
				break;
			default:
				break;
			}
			return true;
		}
	});

	@SuppressLint("ClickableViewAccessibility")
	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selfContext = context;
		mSurfaceHolder = getHolder();
		// 设置透明，可以设置背景
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		// SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored from API 11 on, where the type is
		// set automatically.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(this);
	


		gestureDetector = new GestureDetector(context,this);
		// The listener always returns true, so this view consumes every touch; only events that
		// onTouchEvent returns false for, such as down and up, reach the GestureDetector, which is
		// enough for it to detect single taps.
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean result = CameraSurfaceView.this.onTouchEvent(event);
				if (!result)
					gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		
	}


	/**
	 * Finger distance at the last zoom step, or -1 before the first two-finger move of a gesture.
	 */
	private float mLastDist = -1;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// getAction() is not masked, so pointer-down and pointer-up actions fall to default and
		// return false.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			result = false;
			break;
		case MotionEvent.ACTION_UP:
			result = false;
			mLastDist = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			result = true;
			if (event.getPointerCount() == 2)
			{
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				float dist = (float) Math.sqrt(x * x + y * y);
				// The first two-finger move only records the distance; later moves zoom one step
				// once it has changed by at least 10 px, e.g. 200 then 212 zooms in and stores
				// 212, while 205 after that does nothing.
				if (mLastDist < 0)
				{
					mLastDist = dist;
				} else if (dist - mLastDist >= 10 || dist - mLastDist <= -10)
				{
					if (dist > mLastDist)
						zoomIn();
					else
						zoomOut();
					mLastDist = dist;
				}
			}
			break;
		default:
			result = false;
		}
		return result;
	}

	
	/**
	 * Takes the tap in raw screen coordinates; the focus area uses the indicator view's size and
	 * the metering area 1.5 times it, both mapped by calculateTapArea against this view's
	 * on-screen bounds.
	 */
	public void focusOnTouch(MotionEvent event, View view_focus) {
		if (mCamera == null)
			return;
		int[] location = new int[2];
		this.getLocationOnScreen(location);
		
		
		Rect focusRect = calculateTapArea(view_focus.getWidth(),
				view_focus.getHeight(), 1f, event.getRawX(), event.getRawY(),
				location[0], location[0] + getWidth(), location[1], location[1] + getHeight() );
		Rect meteringRect = calculateTapArea(view_focus.getWidth(),
				view_focus.getHeight(), 1.5f, event.getRawX(), event.getRawY(),
				location[0], location[0] + getWidth(), location[1], location[1] + getHeight() );

		Camera.Parameters parameters = mCamera
				.getParameters();
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

		// Areas are set only when the camera supports at least one; 1000 is the highest weight
		// Camera.Area accepts.
		if (parameters.getMaxNumFocusAreas() > 0)
		{
			List<Camera.Area> focusAreas = new ArrayList<>();
			focusAreas.add(new Camera.Area(focusRect, 1000));
			parameters.setFocusAreas(focusAreas);
		}

		if (parameters.getMaxNumMeteringAreas() > 0)
		{

			List<Camera.Area> meteringAreas = new ArrayList<>();

			meteringAreas.add(new Camera.Area(meteringRect, 1000));
			parameters.setMeteringAreas(meteringAreas);
		}
		// A rejected parameter set is ignored and autofocus still runs with the camera's current
		// settings.
		try{
			mCamera.setParameters(parameters);
			
			}catch (Exception e) {
			}
		mCamera.autoFocus(autoFocus);
	}

	private Camera.AutoFocusCallback autoFocus = new Camera.AutoFocusCallback()
	{
		@Override
		public void onAutoFocus(boolean success, Camera camera)
		{
			// Results are reported only while a tap has set FOCUSING; autofocus runs finishing
			// while focusType is NONE are ignored.
			if (focusType == FocusType.FOCUSING)
			{
				callBack.onChangeFocus(focusType = success ? FocusType.FOCUS_SUCCEE : FocusType.FOCUS_FAIL);
				handler.sendEmptyMessageDelayed(HANDLER_FOCUS_NONE, 200);
			}
		}
	};

	private Camera.AutoFocusMoveCallback autoFocusMove = new Camera.AutoFocusMoveCallback()
	{
		@Override
		public void onAutoFocusMoving(boolean start, Camera camera)
		{

		}
	};

	public int clamp(int x, int min, int max)
	{
		if (x > max)
			return max;
		if (x < min)
			return min;
		return x;
	}

	/**
	 * Maps screen coordinates to the camera area space of -1000..1000 on both axes. For a 1080 px
	 * wide preview at x 0, unitx is 0.54, so a 100 px area at the centre tap x=540 spans -92 to 93
	 * across the screen. The sensor is turned by the fixed 90 degree display orientation, so the
	 * screen's y axis is the sensor's x axis and the screen's x axis its reversed y axis, and that
	 * span becomes top -93 and bottom 92 (the front camera's x axis is also mirrored).
	 */
	public Rect calculateTapArea(int focusWidth, int focusHeight,
								 float areaMultiple, float x, float y, int previewleft, int previewRight,
								 int previewTop, int previewBottom)
	{
		int areaWidth = (int) (focusWidth * areaMultiple);
		int areaHeight = (int) (focusHeight * areaMultiple);
		int centerX = (previewleft + previewRight) / 2;
		int centerY = (previewTop + previewBottom) / 2;
		double unitx = ((double) previewRight - (double) previewleft) / 2000;
		double unity = ((double) previewBottom - (double) previewTop) / 2000;
		int left = clamp((int) (((x - areaWidth / 2) - centerX) / unitx), -1000,
				1000);
		int top = clamp((int) (((y - areaHeight / 2) - centerY) / unity), -1000,
				1000);
		// Right and bottom are measured from the already clamped left and top: a tap at x 30 on a
		// 1080 px view gives left -1037, clamped to -1000, and right -1000 + 185 = -814.
		int right = clamp((int) (left + areaWidth / unitx), -1000, 1000);
		int bottom = clamp((int) (top + areaHeight / unity), -1000, 1000);
		return cameraPosition == 0 ? new Rect(top, -right, bottom, -left) : new Rect(-bottom, -right, -top, -left);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Opens index 0, then steps the position to -1 so that changeCamera releases this
			// camera and reopens index 0 with the preview attached to this surface.
			mCamera = Camera.open(cameraPosition);
			cameraPosition--;
			/***
			 * 通过surfaceview显示取景画面
			 */
			changeCamera();
			mCamera.autoFocus(autoFocus);
			mCamera.setAutoFocusMoveCallback(autoFocusMove);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// If already previewing, the preview is stopped first, then configured and started again
		// for the new surface.
		if (isPreviewing) {
			mCamera.stopPreview();
		}
		if (mCamera != null) {

			mParams = mCamera.getParameters();
			float previewRate = 1.333f;
			mParams.setPictureFormat(ImageFormat.JPEG);
			CamParaUtil.getInstance().printSupportPictureSize(mParams);
			CamParaUtil.getInstance().printSupportPreviewSize(mParams);
			// 设置预览照片的大小
			List<Camera.Size> sizeList = mParams.getSupportedPreviewSizes();
			// The preview size is simply the first one the camera lists.
			if (sizeList.size() > 0) {
				Camera.Size cameraSize = sizeList.get(0);
				mParams.setPreviewSize(cameraSize.width, cameraSize.height);
			}
			// 设置生成的图片大小
			sizeList = mParams.getSupportedPictureSizes();
			if (sizeList.size() > 0) {
				// 设置生成的照片像素数小于2000000
				Camera.Size cameraSize = sizeList.get(0);
				// Takes the first listed size under 2,000,000 pixels: from 4000x3000, 1920x1080
				// (2,073,600) and 1600x1200 (1,920,000) it picks 1600x1200; if none qualifies, the
				// first size stays.
				for (Camera.Size s: sizeList){
					if(s.width * s.height < 2000000){
						cameraSize = s;
						break;
					}
				}
				mParams.setPictureSize(cameraSize.width, cameraSize.height);
			}
			L.i("手机品牌", Build.MANUFACTURER);
			// For the two manufacturers named here, CamParaUtil chooses both sizes for the 1.333
			// ratio with 1920 and 1080 as arguments, replacing the sizes chosen above.
			if("Meizu".equals(Build.MANUFACTURER) || "HUAWEI".equals(Build.MANUFACTURER)) {
				Camera.Size picSize = CamParaUtil.getInstance().getPropPictureSize(
						mParams.getSupportedPictureSizes(), previewRate, 1920);
				mParams.setPictureSize(picSize.width,picSize.height);
				Camera.Size preSize = CamParaUtil.getInstance().getPropPreviewSize(
						mParams.getSupportedPreviewSizes(),previewRate, 1080);
				mParams.setPreviewSize(preSize.width,preSize.height);
			}
			// The fixed 90 degree orientation is what calculateTapArea and the JPEG callback's 90
			// degree turns assume.
			mCamera.setDisplayOrientation(90);
			CamParaUtil.getInstance().printSupportFocusMode(mParams);
			mParams.setJpegQuality(100);
			mCamera.setParameters(mParams);
			try {

				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();

			} catch (IOException e) {
				e.printStackTrace();
			}
			isPreviewing = true;
			mPreviwRate = previewRate;
		}	
	}
	/**
	 *  Set parameters for focusing
	 */
	private void setCameraParameters() {
		// Runs after each capture; it has no manufacturer branch, so every device gets the first
		// listed preview size and the first picture size under 2,000,000 pixels, plus autofocus
		// mode and full JPEG and thumbnail quality.
		Camera.Parameters parameters = mCamera.getParameters();
		//设置生成照片大小
		List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
		if (sizeList.size() > 0) {
			Camera.Size cameraSize = sizeList.get(0);
			parameters.setPreviewSize(cameraSize.width, cameraSize.height);
		}
		sizeList = parameters.getSupportedPictureSizes();
		if (sizeList.size() > 0) {
			Camera.Size cameraSize = sizeList.get(0);
			for (Camera.Size s: sizeList){
				if(s.width * s.height < 2000000){
					cameraSize = s;
					break;
				}
			}
			parameters.setPictureSize(cameraSize.width, cameraSize.height);
		}
		mCamera.setDisplayOrientation(90);
		CamParaUtil.getInstance().printSupportFocusMode(parameters);
		parameters.setPictureFormat(ImageFormat.JPEG);
		//设置照片质量
		parameters.setJpegQuality(100);
		parameters.setJpegThumbnailQuality(100);
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		mCamera.setParameters(parameters);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// Nulling mCamera after release makes focusOnTouch return early until surfaceCreated
			// opens a camera again.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			isPreviewing = false;
			mPreviwRate = -1f;
			mCamera.release();
			mCamera = null;
		}
	}

	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}

	/**
	 * 缩小
	 */
	public void zoomOut() {
		try {
			Camera.Parameters params = mCamera.getParameters();
			int zoom = params.getZoom();
			// Zoom 0 is the widest level, so nothing is done there; otherwise the zoom steps down
			// by one, e.g. 5 becomes 4.
			if (zoom == 0)
			{
				return ;
			} 
				if (params.isSmoothZoomSupported())
					mCamera.startSmoothZoom(zoom);
				if (zoom > 0)
				{
					zoom--;
				}
				params.setZoom(zoom);
				mCamera.setParameters(params);
				if (params.isSmoothZoomSupported())
					mCamera.stopSmoothZoom();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 放大
	 */
	public void zoomIn() {
		try {
			Camera.Parameters params = mCamera.getParameters();
			int zoom = params.getZoom();
			if (params.isSmoothZoomSupported())
				mCamera.startSmoothZoom(zoom);
			// Steps up by one within 1 to getMaxZoom(): with a maximum of 30, 30 stays 30, 0
			// becomes 1 and 7 becomes 8.
			if (zoom + 1 > params.getMaxZoom())
			{
				zoom = params.getMaxZoom();
				params.setZoom(zoom);
			} 
			else if (zoom < 1)
			{
				zoom = 1;
				params.setZoom(zoom);
			} else
			{
				zoom++;
				params.setZoom(zoom);
			}
			mCamera.setParameters(params);
			if (params.isSmoothZoomSupported())
				mCamera.stopSmoothZoom();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 前后摄像头切换
	 */
	public void changeCamera() {
		// Needs an open mCamera, since it stops and releases the current camera before opening the
		// next index.
		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras(); // get cameras number
		// Switches with two or more cameras; the first open from surfaceCreated (position -1) goes
		// through here with a single camera too, so it gets the preview and position 0.
		if (cameraCount >= 2 || cameraPosition < 0) {
			// 把摄像头停掉
			mCamera.stopPreview();
			// 停止显示信息
			mCamera.release();
			mCamera = null;
			// 设置摄像头切换的顺序
			if (cameraPosition + 1 >= cameraCount)
				cameraPosition = 0;
			else
				cameraPosition = cameraPosition + 1;

			Camera.getCameraInfo(cameraPosition, cameraInfo);
			// 打开摄像头
			mCamera = Camera.open(cameraPosition);
			try {
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			// Only the surface and orientation are set on the new camera; sizes stay at the
			// camera's defaults until surfaceChanged or a capture applies them.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
			isPreviewing = true;
		}
	}

	/**
	 * 拍照
	 */
	public void takePicture() {

		try
		{
			// Errors from takePicture are swallowed, so no callback follows a failed capture.
			takeCameraPosition = cameraPosition;
			mCamera.takePicture(mShutterCallback, mRawCallback, mJpegPictureCallback);

		} catch (Exception e)
		{

		}
	}

	/**
	 * Receives the rotated photo, the raw tap event, and each focus state change.
	 */
	public interface CameraSurfaceCallBack
	{
		void onPictureTake(Bitmap bitmap);

		void onSingleTapUp(MotionEvent event);

		void onChangeFocus(FocusType focusType);
	}
	private Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback()
	{

		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			if (null != data)
			{
				BitmapFactory.Options option = null;
				// JPEGs over 2,000,000 bytes are decoded at a quarter of each side, one sixteenth
				// of the pixels, to limit memory.
				if (data.length > 2000000)
				{
					option = new BitmapFactory.Options();
					option.inSampleSize = 4;
				}
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length, option);
				mCamera.stopPreview();
				isPreviewing = false;
				if(bitmap != null){
					synchronized (takeCameraPosition) {
						// Camera 0 images are turned 90 degrees and any other camera -90, matching
						// the fixed display orientation.
						float degree = 90;
						if(takeCameraPosition == 0){
							degree = 90;
						} else{
							degree = -90;
						}
						try {
							Bitmap rotated = ImageUtil.getRotateBitmap(
									bitmap,degree);
							if (callBack != null)
								callBack.onPictureTake(rotated);
						} catch (OutOfMemoryError e) {
							System.gc();
							System.runFinalization();
						}
					}
				}
				// The decoded bitmap is recycled once the callback has returned.
				if (bitmap != null)
					bitmap.recycle();
				System.gc();
			}
			
			// Settings are reapplied and the preview restarted even when no JPEG data arrived.
			setCameraParameters();
			mCamera.startPreview();
			isPreviewing = true;
		}
	};
	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback()
	{
		@Override
		public void onShutter()
		{
		}
	};
	private Camera.PictureCallback mRawCallback = new Camera.PictureCallback()
	{

		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
		}
	};

	/**
	 * May stay null: taps then return false and focusType never becomes FOCUSING, so the focus
	 * paths that call it without a check never run.
	 */
	private CameraSurfaceCallBack callBack;

	public void setCallBack(CameraSurfaceCallBack callBack)
	{
		this.callBack = callBack;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// The touch listener ignores the GestureDetector's return value, so returning false here
		// does not stop tap detection.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e){}

	@Override
	public synchronized boolean onSingleTapUp(MotionEvent e)
	{
		if (callBack == null)
			return false;
		callBack.onSingleTapUp(e);
		// Setting FOCUSING here is what lets the next autofocus result be reported.
		callBack.onChangeFocus(focusType = FocusType.FOCUSING);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e){}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	public enum FocusType{
		/**空闲状态*/
		NONE,
		/**聚焦中*/
		FOCUSING,
		/**聚焦成功*/
		FOCUS_SUCCEE,
		/**聚焦失败*/
		FOCUS_FAIL
	}
}
