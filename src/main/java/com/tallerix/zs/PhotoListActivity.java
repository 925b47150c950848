/*
 * Shows device photos from MediaStore in a grid of square cells and opens PhotoSwitcher at the
 * tapped position. The cell size is computed once after the first layout pass, then thumbnails
 * load lazily: INIT_IMAGE messages carrying a PhotoItem are sent for the visible range, and the
 * handler decodes, scales and caches each bitmap, then finds its cell by ID tag. Loading only
 * happens while scrolling is idle; scroll callbacks keep the visible range in firstVisibleItem and
 * visibleItemCount for the next idle pass. A MediaStore observer re-queries the list on changes.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerix.w05.utils.PhotoUtils;
import com.prireto.p0063.R;

import java.util.List;

/***
 * 照片预览
 *
 */
public class PhotoListActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	
	private Handler handler;
	/**
	 * Keyed by file path; sizeOf counts bitmap bytes, so the budget is a sixth of the heap limit,
	 * e.g. 32 MB for a 192 MB maximum.
	 */
	private LruCache<String, Bitmap> memoryCache; // 内存缓存
	private GridView gridView;
	private List<PhotoUtils.PhotoItem> photoList; // 照片列表
	private GridViewAdapter adapter;
	private boolean isVeiwLoad;
	/**
	 * itemWidth is the cell edge in pixels set by initView; the other two mirror the last onScroll
	 * values and decide which messages toInitImage sends.
	 */
	private int itemWidth, visibleItemCount, firstVisibleItem; 
	private final int INIT_IMAGE = 123;
	/**
	 * Starts true so the first batch queued by initView is not dropped before any scroll event
	 * arrives.
	 */
	private boolean isFinishScroll = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		
		// 透明状态栏 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); 
		
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 6)) {
			// 按字节计算缓存大小
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		
		((TextView) findViewById(R.id.title_text)).setText(R.string.photo_title);
		ImageView backImage = (ImageView) findViewById(R.id.title_btn_left);
		backImage.setImageResource(R.drawable.back_white);
		backImage.setOnClickListener(this);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		
		gridView = (GridView) findViewById(R.id.photo_list_grid_view);
		gridView.setOnItemClickListener(this);
		
		handler = new Handler(new android.os.Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case INIT_IMAGE:
					// Checked when the message is handled, not when it was sent, so messages still
					// queued when scrolling starts are skipped.
					if (isFinishScroll) {
						PhotoUtils.PhotoItem item = (PhotoUtils.PhotoItem) msg.obj;
						try {
							Bitmap bitmap;
							bitmap = memoryCache.get(item.getUrl());
							// A miss decodes the whole file and scales it to an itemWidth square;
							// if decodeFile returns null the scaling call throws and the catch
							// below leaves the cell empty.
							if (bitmap == null) {
								bitmap = BitmapFactory.decodeFile(item.getUrl());
								bitmap = Bitmap.createScaledBitmap(bitmap, itemWidth, itemWidth, true);
								memoryCache.put(item.getUrl(), bitmap);
							}
							
							// getView tags each cell with its item's ID; a recycled cell now bound
							// to another photo carries a different tag, so the bitmap is only set
							// while its photo is on screen.
							ImageView imageView = (ImageView) gridView.findViewWithTag(item.getID());
							if (bitmap != null && imageView != null) {
								imageView.setImageBitmap(bitmap);
							}
						} catch (Exception e) {}
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
		
		gridView.setOnScrollListener(this);
		// Runs before every frame, but the flag limits it to one initView post, made once the grid
		// has its measured size.
		gridView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!isVeiwLoad) {
					isVeiwLoad = true;
					handler.post(new Runnable() {
						@Override
						public void run() {
							initView();
						}
					});
				}
				return true;
			}
		});
		
		// Registered without descendants on the external images URI and unregistered in onDestroy.
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, photoObserver);
	}
	
	private ContentObserver photoObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// The grid is disabled until the re-query runs, so taps do not index a list that is
			// being replaced.
			gridView.setEnabled(false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					photoList = PhotoUtils.query(PhotoListActivity.this);
					adapter.notifyDataSetChanged();
					gridView.setEnabled(true);
				}
			});
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		if (memoryCache.size() > 0) {
			// Emptying the cache on stop releases its bitmaps; entries are decoded again the next
			// time a message for that photo is handled.
			memoryCache.evictAll();
		}
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(photoObserver);
	}
	
	/**
	 * 初始化界面数据
	 */
	private void initView() {
		// Removes one spacing per column, then splits evenly; e.g. width 1080, spacing 6 and 4
		// columns gives (1080 - 24) / 4 = 264 px.
		itemWidth = (gridView.getWidth() - gridView.getHorizontalSpacing() * gridView.getNumColumns()) / gridView.getNumColumns();
		photoList = PhotoUtils.query(this);
		adapter = new GridViewAdapter();
		gridView.setAdapter(adapter);
		
		// 初始显示加载图片
		int heigtCount = gridView.getHeight() / itemWidth;
		firstVisibleItem = 0;
		visibleItemCount = (heigtCount + 1) * gridView.getNumColumns();
		if (visibleItemCount > photoList.size()) {
			visibleItemCount = photoList.size();
		}
		
		// One message per visible item; the handler decodes them one at a time on the main thread.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			PhotoUtils.PhotoItem item = photoList.get(i);
			Message msg = Message.obtain();
			msg.what = INIT_IMAGE;
			msg.obj = item;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 初始化显示图片
	 */
	private void toInitImage() {
		if (isFinishScroll) {
			// Same loop as in initView, but over the range last reported by onScroll.
			for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
				PhotoUtils.PhotoItem item = photoList.get(i);
				Message msg = Message.obtain();
				msg.what = INIT_IMAGE;
				msg.obj = item;
				handler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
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
	
	/**
	 * GridView适配器
	 */
	private class GridViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return photoList.size();
		}
		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(PhotoListActivity.this);
				// Cells are square at itemWidth, matching the handler's scaled bitmaps; no image
				// is assigned here, so a recycled cell keeps its old picture until a message fills
				// it.
				imageView.setLayoutParams(new GridView.LayoutParams(itemWidth, itemWidth));
				imageView.setMaxHeight(itemWidth);
				imageView.setMaxWidth(itemWidth);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				convertView = imageView;
			} else {
				imageView = (ImageView) convertView;
			}
			PhotoUtils.PhotoItem item = photoList.get(position);
			// Retagging on every bind lets findViewWithTag in the handler match only the cell
			// currently bound to this photo.
			imageView.setTag(Integer.valueOf(item.getID()));
			return convertView;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any non-idle state pauses loading; returning to idle queues the visible range again.
		isFinishScroll = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE; 
		if (isFinishScroll) {
			toInitImage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, PhotoSwitcher.class);
		// Only the position is passed; PhotoSwitcher runs its own query, so the index points at
		// the same photo only if both queries return the same order.
		intent.putExtra(PhotoSwitcher.INDEX, position);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}
}
