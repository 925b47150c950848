/*
 * Full-screen viewer that shows one photo at a time from the MediaStore query in an ImageSwitcher,
 * starting at the INDEX extra. Touches on the switcher and its image views all go to a
 * GestureDetector: a horizontal fling moves to the previous or next photo with slide animations,
 * and a single tap toggles the title bar. The list is loaded in a runnable posted from onCreate
 * and reloaded by a MediaStore observer, which resets or clamps the position, or closes the screen
 * when no photos remain. The title shows the 1-based position over the total.
 */
package com.tallerix.zs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tallerix.w05.utils.PhotoUtils;
import com.prireto.p0063.R;

import java.util.List;

/***
 *
 * 图片轮换
 *
 */
public class PhotoSwitcher extends Activity implements ViewSwitcher.ViewFactory, View.OnClickListener,
		GestureDetector.OnGestureListener, View.OnTouchListener {

	public static final String INDEX = "INDEX";
	private GestureDetector gestureDetector;
	private TextView titleText;
	private View titleView;
	private ImageSwitcher imageSwitcher;
	private List<PhotoUtils.PhotoItem> photoList;
	/**
	 * True while the title bar is hidden.
	 */
	private boolean isOut = false;
	private int position;
	/**
	 * Switcher size captured on the first pre-draw; both stay zero until then.
	 */
	private int viewWidth, viewHeight;
	private Handler handler = new Handler();
	private boolean isVeiwLoad;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_switcher);

		// 透明状态栏 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); 
		
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setTextColor(Color.WHITE);
		
		titleView = findViewById(R.id.photo_switch_title);
		ImageView backImage = (ImageView) findViewById(R.id.title_btn_left);
		backImage.setImageResource(R.drawable.back_white);
		backImage.setOnClickListener(this);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);

		position = getIntent().getIntExtra(INDEX, 0);
		imageSwitcher = (ImageSwitcher) findViewById(R.id.photo_switch_switcher);
		imageSwitcher.setFactory(this);
		// Kept disabled until the posted runnable has loaded the list and shown the first image.
		imageSwitcher.setEnabled(false);

		gestureDetector = new GestureDetector(this, this);
		// onTouch returns true, consuming every event so the detector sees whole gesture
		// sequences.
		imageSwitcher.setOnTouchListener(this);
		imageSwitcher.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!isVeiwLoad) {
					isVeiwLoad = true;
					// Read once in pre-draw because the switcher has no size yet during onCreate.
					viewHeight = imageSwitcher.getHeight();
					viewWidth = imageSwitcher.getWidth();
				}
				return true;
			}
		});

		// Runs on the main thread after onCreate returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				photoList = PhotoUtils.query(PhotoSwitcher.this);
				setImageSwitcherImage(photoList.get(position).getUrl());
				imageSwitcher.setEnabled(true);
				setTilteText();
			}
		});
		
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, photoObserver);
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.MATCH_PARENT, ImageSwitcher.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnTouchListener(this);

		// setFactory calls makeView for the switcher's children during onCreate, before the
		// pre-draw listener stores any size, so this check skips the max bounds while both are
		// zero.
		if (viewHeight != 0 && viewWidth != 0) {
			imageView.setMaxHeight(viewHeight);
			imageView.setMaxWidth(viewWidth);
		}

		return imageView;
	}
	
	private ContentObserver photoObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			imageSwitcher.setEnabled(false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					photoList = PhotoUtils.query(PhotoSwitcher.this);
					// An empty list closes the viewer; a single photo resets to index 0 and
					// reloads it; otherwise the position is only clamped to the last index and the
					// shown image stays until the next fling.
					if (photoList.size() == 0) {
						finish();
					} else if (photoList.size() == 1) {
						position = 0;
						setImageSwitcherImage(photoList.get(position).getUrl());
					} else {
						if (position >= photoList.size()) {
							position = photoList.size() - 1;
						}
					}
					imageSwitcher.setEnabled(true);
					setTilteText();
				}
			});
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(photoObserver);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			finish();
			overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false here does not stop later callbacks, because onTouch feeds every event to
		// the detector regardless.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Each single tap flips the title bar between shown and hidden.
		changeOutType(!isOut);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	/**
	 * 向左滑动
	 */
	private void toLeft() {
		// Decrements first and undoes it below zero, so a fling before the first photo leaves
		// position 0 with no animation or reload.
		position--;
		if (position < 0) {
			position = 0;
		} else {
			imageSwitcher.setInAnimation(this, R.anim.left_to_right_in);
			imageSwitcher.setOutAnimation(this, R.anim.left_to_right_out);
			setImageSwitcherImage(photoList.get(position).getUrl());
			setTilteText();
		}
	}

	/**
	 * 向右滑动
	 */
	private void toRight() {
		// At the last photo the increment is undone; e.g. with 5 photos, index 4 becomes 5 and is
		// clamped back to 4.
		position++;
		if (position >= photoList.size()) {
			position = photoList.size() - 1;
		} else {
			imageSwitcher.setInAnimation(this, R.anim.right_to_left_in);
			imageSwitcher.setOutAnimation(this, R.anim.right_to_left_out);
			setImageSwitcherImage(photoList.get(position).getUrl());
			setTilteText();
		}
	}

	/**
	 * 设置ImageSwitcher数据源图片
	 * @param path 图片路径
	 */
	private void setImageSwitcherImage(String path) {
		if (imageSwitcher != null) {
			BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inJustDecodeBounds = true;
			// Each photo is decoded at half width and height, a quarter of the pixels; e.g. a 4000
			// x 3000 file gives a 2000 x 1500 bitmap.
			ops.inSampleSize = 2;
			ops.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, ops);
			imageSwitcher.setImageDrawable(new BitmapDrawable(bitmap));
		}
	}

	/**
	 * 设置界面标题
	 */
	private void setTilteText() {
		// Zero-based position shown one-based; e.g. index 0 of 12 photos reads "1/12".
		titleText.setText((position + 1) + "/" + photoList.size());
	}

	/**
	 * 改变状态，true隐藏头部，false显示头部
	 * @param isOut 改变状态
	 */
	private void changeOutType(boolean isOut) {
		this.isOut = isOut;
		titleView.setVisibility(isOut ? View.GONE : View.VISIBLE);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Velocity is in pixels per second; a rightward fling faster than 1500 shows the previous
		// photo, a leftward one faster than -1500 the next, and slower flings change nothing.
		if (velocityX > 1500) {
			toLeft();
		} else if (velocityX < -1500) {
			toRight();
		}
		return true;
	}
}
