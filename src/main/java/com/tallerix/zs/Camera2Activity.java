/*
 * Camera screen driven by a watch over BLE. It previews through CameraOperate on a SurfaceView and
 * shoots either at once or after a countdown chosen in a picker, then saves the JPEG and refreshes
 * the thumbnail. The camera is opened in onStart and released in onStop. onResume schedules a
 * repeating keep-alive that tells the BLE service the camera is active and registers a
 * "TAKE_PHOTO_ACTION" receiver, and onPause undoes both. A shot flows from the receiver to
 * takePicOrderByWatch, optionally through a MyTimerTask countdown and a TIME_OVER message, to
 * takePhoto and JpegPictureCallback, whose save thread sends TAKE_PHOTO_END to allow the next
 * shot.
 */
package com.tallerix.zs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera2.CameraOperate;
import com.android.camera2.CameraSizeUntil;
import com.android.camera2.ImageUntil;
import com.tallerix.w05.bean.Pickers;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.view.PickerScrollView;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Camera2Activity extends BaseBleServiceActivity implements SurfaceHolder.Callback ,
		View.OnClickListener,PickerScrollView.onSelectListener,MediaScannerConnection.MediaScannerConnectionClient,View.OnTouchListener 
{
	
	private SurfaceView mSurfaceView;
	private ImageView mShutterImg;
	private ImageView mBackImg;
	private TextView mBackTv;
	private CameraOperate mCameraOperate;
	private PickerScrollView mPickerScrollView;
	/**
	 * One Timer runs both the countdown and keep-alive tasks. onDestroy cancels it, after which
	 * nothing more can be scheduled on it.
	 */
	private Timer mTimer=new Timer();
	private TimerTask mToCameraTask;
	TextView mTimeTv;
	View mCameraTv;
	private BleService mBleService;
	private MediaScannerConnection mConnection;//系统相册启动Connection
	/**
	 * Set when a watch command starts a shot and cleared by TAKE_PHOTO_END. While it is set,
	 * tap-to-focus and further watch commands are ignored.
	 */
	private boolean isTakingPhoto = false;
	
	private static final int TIME_OVER =1;//倒计时结束时，拍摄
	private static final int TAKE_PHOTO_END=2;//拍摄完成，可以继续拍摄
	private static final int EXIT_OVER=3;//退出相机activity
    private Dialog not_Permission;
    private TakePhotoReceiver mTakePhotoReceiver;
    private MyOrientationEventListener orientationListener;
	private TextView dialog_permission;
	private TextView dialog_permission_diss; 
	
	/**
	 * Created on the main thread; the timer tasks and the save thread reach the UI only through
	 * messages and posts to this handler.
	 */
	Handler mHandler =new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case TIME_OVER:
				// The countdown has ended, so the photo is taken now; no raw-picture callback is
				// passed.
				mCameraOperate.takePhoto(Camera2Activity.this, new MyShutterCallback(), null, new JpegPictureCallback());
				break;
			case TAKE_PHOTO_END:
				isTakingPhoto = false;
				break;
				
			// Sent by the dialog's back-key listener: the dialog and activity are closed only
			// while the dialog is still showing. Control then falls into default, which just
			// breaks.
			case EXIT_OVER:
				if(not_Permission.isShowing()){
					not_Permission.dismiss();
					finish();
				}
				default:
				break;
			}
		}
		
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initViews();
		initListeners();
        mSurfaceView.setOnTouchListener(this);
        // Resets the countdown to 0 so it matches the picker's initial "0" selection.
        UserDefaults.getUserDefault().setTakePhotoTime(0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
    }
    

	
	//找到相应的View
	private void initViews() 
	{
		mSurfaceView = (SurfaceView) findViewById(R.id.camera_surfaceView);
        SurfaceHolder holder = mSurfaceView.getHolder();
        // API 10 and below need push buffers for a camera preview surface.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//adroid3.0以下必须加此命令 
        holder.addCallback(this);
        mShutterImg = (ImageView) findViewById(R.id.review_thumbnail);
        setThumbPhoto(mShutterImg);//设置相册缩略图
        mBackImg = (ImageView) findViewById(R.id.iv_camera_to_back);
        mBackTv = (TextView) findViewById(R.id.tv_back);
        mTimeTv = (TextView) findViewById(R.id.tv_time);
        mCameraTv = findViewById(R.id.camera_view_time);
        findViewById(R.id.title_btn_left).setVisibility(View.GONE);
        findViewById(R.id.title_btn_right).setVisibility(View.GONE);
        mPickerScrollView = (PickerScrollView) findViewById(R.id.pickerscrlllview);
        initData(mPickerScrollView);
        mCameraOperate = CameraOperate.getInstance();
        // Enabled here and disabled in onDestroy, so orientation changes reach CameraOperate for
        // the whole life of the activity.
        orientationListener = new MyOrientationEventListener(this);
		orientationListener.enable();
		
		not_Permission = new Dialog(this,R.style.Theme_dialog);
        not_Permission.setContentView(R.layout.dialog_permission);
        dialog_permission_diss = (TextView)not_Permission.findViewById(R.id.dialog_net_diss);
        dialog_permission_diss.setOnClickListener(this);
        dialog_permission = (TextView)not_Permission.findViewById(R.id.dialog_net_text);
        dialog_permission.setText(getString(R.string.camera_error));
        // Touching outside the dialog cannot close it. The back key posts EXIT_OVER, and onKey
        // returns false so the dialog also handles the key itself.
        not_Permission.setCanceledOnTouchOutside(false);
        not_Permission.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode==KeyEvent.KEYCODE_BACK) {
					mHandler.sendEmptyMessage(EXIT_OVER);
				}
				return false;
			}
		});	
        
	}

	
	/*
	 * 监听器的初始化
	 */
	private void initListeners() 
	{
		
		mBackImg.setOnClickListener(this);
		mBackTv.setOnClickListener(this);
		mTimeTv.setOnClickListener(this);
		mSurfaceView.setOnClickListener(this);
		mPickerScrollView.setOnSelectListener(this);
		mShutterImg.setOnClickListener(this);
	}
	
    /**
     * Each entry pairs a seconds value with an id "1" to "8". Selection 0 is "0", meaning no
     * countdown; "10", for example, gives a ten-second delay.
     */
    private void initData(PickerScrollView picker) {
        List<Pickers> list = new ArrayList<Pickers>();
        String[] id = { "1", "2", "3", "4", "5","6","7","8"};
        String[] showConetnt = { "0", "3", "5", "10", "15","20","30","60"};
        for (int i = 0; i < showConetnt.length; i++) {
            list.add(new Pickers(showConetnt[i], id[i]));
        }
        picker.setData(list);
        picker.setSelected(0);
        
    }


	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.camera_surfaceView:
			// Tap-to-focus is skipped while a shot is in progress, and the focus result is
			// ignored.
			if (!isTakingPhoto) 
				mCameraOperate.autoFocus(new Camera.AutoFocusCallback() {
					
					@Override
					public void onAutoFocus(boolean success, Camera camera) 
					{
					}
				});
			break;
		case R.id.review_thumbnail:
			goIntoSystemPhoto();
			break;
		case R.id.iv_camera_to_back:
			// The camera is switched only when a surface exists, because the new camera must be
			// rebound to the holder and its preview restarted.
			if(mSurfaceView!=null&&mSurfaceView.getHolder()!=null&&mSurfaceView.getHolder().getSurface()!=null)
			{
				mCameraOperate.changeCamera();
				try 
				{
					mCameraOperate.setPreviewDisplay(mSurfaceView.getHolder());
					mCameraOperate.startPreview(this, mSurfaceView);
				}catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			break;
		case R.id.tv_back:
			finish();
			break;
		// Closes the dialog and the activity; this case falls through into default, which does
		// nothing more.
		case R.id.dialog_net_diss:
			not_Permission.dismiss();
			finish();
		default:
			break;
		}
		
	}
	

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// Tells the service the camera screen is no longer active.
		if(mBleService!=null)
			mBleService.setCameraActivity(false);
		finish();
		
	}
	
	//设置手表来单拍，和倒计时照片
	private void takePicOrderByWatch() 
	{
		// A watch command that arrives during a shot or a countdown is dropped.
		if (!isTakingPhoto) 
		{
			isTakingPhoto = true;
			int time=UserDefaults.getUserDefault().getTakePhotoTime();
			mTimeTv.setText(time+"s");
			// Zero or less shoots at once. For 5, the label reads "5s" and a MyTimerTask ticks
			// every second, starting one second from now.
			if(time<=0)
			{
				mCameraOperate.takePhoto(Camera2Activity.this, new MyShutterCallback(), null, new JpegPictureCallback());
			}
			else
			{
				mCameraTv.setVisibility(View.VISIBLE);
				mTimeTv.setVisibility(View.VISIBLE);
				mTimer.schedule(new MyTimerTask(time,Camera2Activity.this), 1000, 1000);
			}
		}
	}
	

	
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) 
	{
		// Restarts the preview whenever the surface size or format changes, provided the surface
		// exists.
		if(holder.getSurface()!=null)
		mCameraOperate.startPreview(Camera2Activity.this, mSurfaceView);
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		try
		{
			// Attaches the newly created surface to the camera; an IOException is only printed.
			if(holder.getSurface()!=null)
	        mCameraOperate.setPreviewDisplay(holder);
		} 
		catch (IOException e) 
		{
	        e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		
	}



	@Override
	public void serviceConnected(BleService bleService) {
		this.mBleService=bleService;
		// Lets the service know the camera screen is active as soon as the binding exists.
		mBleService.setCameraActivity(true);
	}


	@Override
	public void serviceDisconnected() {
		this.mBleService=null;
	}

	


	@Override
	public void onSelect(Pickers pickers) 
	{
		// Every picker entry is numeric, so parseInt succeeds. The value is stored for
		// takePicOrderByWatch to read later.
		int time=Integer.parseInt(pickers.getShowConetnt());
		UserDefaults.getUserDefault().setTakePhotoTime(time);
		String t  = pickers.getShowConetnt();
		// "0" hides the countdown label; any other value shows it, e.g. "15s".
		if (!t.equals("0")) 
		{
			mTimeTv.setText(t+"s");
			mCameraTv.setVisibility(View.VISIBLE);
			mTimeTv.setVisibility(View.VISIBLE);
		}else
		{
			mCameraTv.setVisibility(View.GONE);
			mTimeTv.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		L.i("---------->onDestroy()");
		mCameraOperate.cleanCameraOption();
		orientationListener.disable();
		if(mBleService!=null)
			mBleService.setCameraActivity(false);
		super.onDestroy();
		// The timer is cancelled after super.onDestroy, which stops any countdown or keep-alive
		// still scheduled.
		mTimer.cancel();
		// Clears the countdown so the next visit starts without a delay.
		UserDefaults.getUserDefault().setTakePhotoTime(0);
	}
	
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		L.i("---------->onPause()");
		// The receiver is recreated in each onResume, so each pause unregisters the instance from
		// that resume.
		if(mTakePhotoReceiver!=null)
			unregisterReceiver(mTakePhotoReceiver);
		// Only the keep-alive task is cancelled; the Timer stays usable for the task the next
		// onResume schedules.
		mToCameraTask.cancel();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		L.i("---------->onStop()");
        // Releases the camera so other apps can use it while this screen is hidden, then tells the
        // service the camera screen is inactive.
        mCameraOperate.stopPreview();
        mCameraOperate.stopCamera();
        mCameraOperate.cleanCameraOption();
        if(mBleService!=null)mBleService.setCameraActivity(false);
    }
	
	
	@Override
	protected void onStart() {
		super.onStart();
		L.i("---------->onStart()");
        // The camera is opened in onStart and released in onStop; a failure here shows the
        // camera error dialog.
        try 
        {
        	// Fetches the instance again before reopening. Any exception from open, display or
        	// preview shows the camera error dialog.
        	mCameraOperate = CameraOperate.getInstance();
            mCameraOperate.openCamera();
            mCameraOperate.setPreviewDisplay(mSurfaceView.getHolder());
            mCameraOperate.startPreview(Camera2Activity.this, mSurfaceView);
		}catch (Exception e)
		{
			not_Permission.show();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		L.i("---------->onResume()");
		// The watch is told every 5 s, starting after 1 s, that the camera screen is open, until
		// onPause cancels the task.
		mTimer.schedule(mToCameraTask = new ToCameraTimerTask(this), 1000, 5000);//每5秒告诉手表进入相机界面
		// A new receiver is made on each resume and unregistered in onPause.
		mTakePhotoReceiver = new TakePhotoReceiver();//手表命令拍照广播
		IntentFilter takePhotoIntentFilter = new IntentFilter();
		takePhotoIntentFilter.addAction("TAKE_PHOTO_ACTION");
		this.registerReceiver(mTakePhotoReceiver, takePhotoIntentFilter);
	}
	
	
	
	private class MyShutterCallback implements Camera.ShutterCallback
	{

		@Override
		public void onShutter() {
		}
		
	}
	
	private class RawPictureCallback implements Camera.PictureCallback
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
		}
	}
	
	private class JpegPictureCallback implements Camera.PictureCallback
	{
		@Override
		public void onPictureTaken(final byte[] data, Camera camera) 
		{
			// android.hardware.Camera stops its preview after a picture, so the preview is
			// restarted before the bytes are handled.
			mCameraOperate.startPreview(Camera2Activity.this, mSurfaceView);
			mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        mSurfaceView.getHolder().addCallback(Camera2Activity.this);
			Thread saveThread = new Thread (new Runnable() 
			{
				
				@Override
				public void run() 
				{
					// TAKE_PHOTO_END is sent before saving starts, so the next shot may begin
					// while this one is written under a "<current millis>.jpeg" name.
					mHandler.sendEmptyMessage(TAKE_PHOTO_END);
					ImageUntil.saveImage(Camera2Activity.this, data, System.currentTimeMillis()+".jpeg");
				}
			});
			saveThread.start();
			Thread thumbThread = new Thread (new Runnable() 
			
			{
	
				@Override
				public void run() 
				{
					// The thumbnail is decoded from the same JPEG bytes using the largest
					// supported picture size and the current orientation. It is then posted to the
					// handler so the ImageView is updated on the main thread.
					Camera.Size size = CameraSizeUntil.getMaxPictureSize(mCameraOperate.getTakeSizes());
					final Bitmap bitmap = ImageUntil.getThumbFromPath(data,size,100,200,mCameraOperate.getPictureOritation());
					mHandler.post(new Runnable() 
					
					{

						@Override
						public void run() {
							mShutterImg.setImageBitmap(bitmap);
						}
					});
				}
			});
			thumbThread.start();
		}
	}
	
	
	/**
	 * Counts down one second per run, always changing time inside the posted runnable on the main
	 * thread. For time 3 the label shows "2s", "1s", then "0s"; the fourth run finds 0, hides the
	 * label, sends TIME_OVER and cancels, so the shot comes about 4 s after the command.
	 */
	static class MyTimerTask extends TimerTask
	{
		int time;
		/**
		 * A weak reference, so a pending task does not keep a finished activity alive.
		 */
		WeakReference<Camera2Activity> mTarget;
		
		public MyTimerTask(int time,Camera2Activity activity) {
			super();
			this.time = time;
			this.mTarget =new WeakReference<Camera2Activity>(activity);
		}

		@Override
		public void run() 
		{
			if (mTarget.get()==null) 
			{
				return;
			}
			mTarget.get().mHandler.post(new Runnable() 
			
			{
						
						@Override
						public void run() {
							if(time>=1)
							{
								mTarget.get().mTimeTv.setText((String.valueOf(--time))+"s");
							}
							else
							{
								mTarget.get().mTimeTv.setVisibility(View.GONE);
								mTarget.get().mCameraTv.setVisibility(View.GONE);
								mTarget.get().mHandler.sendEmptyMessage(TIME_OVER);
								// Cancels only this task; the shared Timer keeps running the
								// keep-alive.
								cancel();
							}
							
						}
			});
		
		}
		
	}
	
	
	private class TakePhotoReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if("TAKE_PHOTO_ACTION".equals(action))
				takePicOrderByWatch();
		}

	}
	
	
	
	/**
	 * Keep-alive task that re-marks the camera screen as active each time it runs, doing nothing
	 * if the activity or service is gone.
	 */
	private static class ToCameraTimerTask extends TimerTask 
	{
		private WeakReference<Camera2Activity> mTarget;
		
		public ToCameraTimerTask(Camera2Activity activity) 
		{
			this.mTarget =new WeakReference<Camera2Activity>(activity);
		}

		@Override
		public void run() 
		{
			if(mTarget.get()!=null&&mTarget.get().mBleService!=null)
				mTarget.get().mBleService.setCameraActivity(true);
		}
		
	}

	//垂直，翻转
	private class MyOrientationEventListener extends OrientationEventListener 
	{

		public MyOrientationEventListener(Context context) 
		{
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) 
		{
			// Passes the raw orientation angle to CameraOperate on every change.
			mCameraOperate.setSurfaceViewOrientation(orientation);
			
		}
		
	}
	
	//设置缩略图
	private void setThumbPhoto(ImageView img)
	{
		String path =UserDefaults.getUserDefault().getLastPhotoPath();
		// No thumbnail is shown when no photo path is stored or the file has been deleted.
		if(path!=null&&isFileExist(path))
		{
			Bitmap bitmap = ImageUntil.getThumbFromPath(path,150,200);
			img.setImageBitmap(bitmap);
		}
	}
	
	//启动系统相册
	private void goIntoSystemPhoto()
	{
		String path = UserDefaults.getUserDefault().getLastPhotoPath();
		if(path!=null&&isFileExist(path))
		{
			// Drops any earlier scanner connection, then scans the last photo.
			// onMediaScannerConnected starts the scan, and onScanCompleted opens the viewer with
			// the resulting Uri.
			if (mConnection != null)
				mConnection.disconnect();
			mConnection = new MediaScannerConnection(this, this);
			mConnection.connect();
		}
	}
	
	//判断文件是否存在
	private boolean isFileExist(String path)
	{
		File file=new File(path);
		return file.exists();
	}
	
	

	//系统相册使用
	@Override
	public void onMediaScannerConnected() 
	{
		String path = UserDefaults.getUserDefault().getLastPhotoPath();
		if(path!=null)
			mConnection.scanFile(path, null);
	}
	
	//系统相册使用
	@Override
	public void onScanCompleted(String p, Uri u) 
	{
		// Tries a specific review action first and falls back to a plain ACTION_VIEW. If neither
		// resolves, nothing opens, and finally always releases the connection.
		Intent intent = new Intent("com.cooliris.media.action.REVIEW", u);
		try 
		{
			startActivity(intent);
		}catch (ActivityNotFoundException ex) 
		{
			try 
			{
				Intent unspecifiedIntent = new Intent(Intent.ACTION_VIEW, u);
				startActivity(unspecifiedIntent);
			}catch (ActivityNotFoundException e) {}
		}finally 
		{
			mConnection.disconnect();
			mConnection = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		}
		// Returning false leaves the touch unconsumed, so the click listener still receives taps
		// for focusing.
		return false;
	}
	
}
