package com.tallerix.w05.wheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.tallerix.w05.wheel.adapters.WheelViewAdapter;

/**
 * Vertical wheel picker. The adapter's item views are drawn in a column; the item in the middle
 * is the current one. Dragging and flinging scroll the column, and it always comes to rest with
 * an item centred.
 */
public class WheelView extends View {
	/**
	 * Milliseconds to glide the last part of a scroll onto the nearest item.
	 */
	private static final int JUSTIFY_DURATION = 300;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	/**
	 * The number of rows shown; the measured height is this many item heights plus padding.
	 */
	private int visibleItems = 5;
	/**
	 * 0 means not measured yet; getItemHeight then measures the first item.
	 */
	private int itemHeight = 0;
	/** How far the column is moved down from rest, in pixels. */
	private int scrollingOffset = 0;
	/** Item views reused from frame to frame, one per row on screen. */
	private View[] itemViews = new View[0];

	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * The scroller Y already applied; computeScroll moves only by the change since then.
	 */
	private int lastScrollY;
	private float pendingScroll;
	/**
	 * True once listeners were told of a start and not yet of the finish.
	 */
	private boolean isScrollingPerformed;
	/**
	 * True while the scroller runs the final centring rather than a fling.
	 */
	private boolean isJustifying;
	/**
	 * While a finger is down, computeScroll does not settle the wheel.
	 */
	private boolean isTouching;

	private final Paint centerPaint = new Paint();

	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	private void initData(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down is what lets the detector go on to see the moves and flings.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// Keeps the fractions of a pixel so slow drags are not lost.
				pendingScroll -= distanceY;
				// For example 2.7 moves 2 px now and keeps 0.7; -2.7 moves -2 and keeps -0.7,
				// since the cast cuts toward zero.
				int delta = (int) pendingScroll;
				pendingScroll -= delta;
				doScroll(delta);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				// The fling runs in the scroller from 0, and computeScroll applies its Y as it
				// changes.
				lastScrollY = 0;
				// A fling replaces any centring in progress.
				isJustifying = false;
				// The bounds are far off both ways, so the list ends in doScroll stop the fling,
				// not the scroller.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2,
						Integer.MAX_VALUE / 2);
				invalidate();
				return true;
			}
		});
		// With long press off, holding still and then dragging still scrolls.
		gestureDetector.setIsLongpressEnabled(false);
		centerPaint.setAntiAlias(true);
		centerPaint.setColor(0xFFBBBBBB);
		centerPaint.setStrokeWidth(2);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		// Views cached for the old adapter are dropped and the row height is measured again. The
		// current item stays only if the new adapter still has it; otherwise it goes to 0.
		itemViews = new View[0];
		itemHeight = 0;
		scrollingOffset = 0;
		if (currentItem >= getItemsCount()) {
			currentItem = 0;
		}
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes the item at index the centred one. An index outside the items (callers pass -1 when
	 * a lookup misses) is ignored, so the current item stays.
	 */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return;
		}
		// Stops any fling or centring, which would otherwise move off the chosen item.
		scroller.forceFinished(true);
		scrollingOffset = 0;
		currentItem = index;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void startScrolling() {
		// Listeners hear one start per gesture, however many drags and flings it has.
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		isJustifying = false;
		// A finish goes out only after a start, so setCurrentItem and idle taps report nothing.
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * Moves the column by delta pixels (down is positive, which brings earlier items to the
	 * middle) and updates the current item. Past the first or last item the column gives at
	 * most one item height; returns true when it is held there.
	 */
	private boolean doScroll(int delta) {
		int count = getItemsCount();
		int height = getItemHeight();
		if (count == 0 || height == 0) {
			return true;
		}
		scrollingOffset += delta;
		// For example, with a height of 40, item 5 and an offset of +50, round(1.25) is 1, so pos
		// is 4 and the offset is 10. Rounding keeps the offset within half a row of rest.
		int pos = currentItem - Math.round((float) scrollingOffset / height);
		pos = Math.max(0, Math.min(count - 1, pos));
		scrollingOffset -= (currentItem - pos) * height;
		boolean held = false;
		// At the first or last item the offset may reach one full row past it and stops there;
		// computeScroll ends a fling on that.
		if (pos == 0 && scrollingOffset > height) {
			scrollingOffset = height;
			held = true;
		} else if (pos == count - 1 && scrollingOffset < -height) {
			scrollingOffset = -height;
			held = true;
		}
		currentItem = pos;
		invalidate();
		return held;
	}

	/** Scrolls the rest of the way so the current item is centred. */
	private void justify() {
		// Already centred, so the scroll ends at once.
		if (scrollingOffset == 0) {
			finishScrolling();
			return;
		}
		isJustifying = true;
		lastScrollY = 0;
		// Scrolls by -scrollingOffset so the offset comes back to 0.
		scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.isFinished()) {
			return;
		}
		scroller.computeScrollOffset();
		int y = scroller.getCurrY();
		// Each frame applies only the change in scroller Y since the last one.
		boolean held = doScroll(y - lastScrollY);
		lastScrollY = y;
		// A fling that reaches an end is stopped.
		if (held && !isJustifying) {
			scroller.forceFinished(true);
		}
		if (!scroller.isFinished()) {
			invalidate();
		} else if (!isTouching) {
			if (isJustifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			// Events are consumed even when disabled or empty, so they do not reach views below.
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isTouching = true;
			// A touch stops any fling or centring at once, so the wheel can be caught.
			scroller.forceFinished(true);
			pendingScroll = 0;
			if (getParent() != null) {
				// Keeps a scrolling parent, such as a ScrollView, from taking the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouching = false;
			break;
		}
		gestureDetector.onTouchEvent(event);
		// && binds first. An up with no fling running centres now, while a fling centres itself in
		// computeScroll. A cancel always centres.
		if (event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished() || event.getAction() == MotionEvent.ACTION_CANCEL) {
			justify();
		}
		return true;
	}

	/** Gets the view for an item, reusing the one drawn in the same row before. */
	private View getItemView(int index) {
		// Two slots more than the visible rows. For example 5 visible gives 7 slots, and the 7
		// items onDraw shows (current ±3) fall in different slots, so none overwrites another.
		int slots = visibleItems + 2;
		if (itemViews.length != slots) {
			itemViews = new View[slots];
		}
		int slot = index % slots;
		// The adapter may refill the cached view or return another, or null; whatever it returns
		// takes the slot.
		View view = viewAdapter.getItem(index, itemViews[slot], null);
		itemViews[slot] = view;
		return view;
	}

	/** Lays the item out at the given width; before the wheel has a width, at its own. */
	private void measureItem(View view, int width) {
		// The height is left unspecified so the item takes its natural height. It is laid out at
		// its own size so it draws from the origin.
		view.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/** The height of one row: that of the first item view, or an even share of the view. */
	private int getItemHeight() {
		// Measured on demand, for example when drawing or scrolling comes before onMeasure.
		if (itemHeight == 0 && getItemsCount() > 0) {
			View view = getItemView(0);
			if (view != null) {
				measureItem(view, getWidth());
				itemHeight = view.getMeasuredHeight();
			}
		}
		if (itemHeight == 0 && visibleItems > 0) {
			// Until an item can be measured, the rows share the view height evenly.
			return getHeight() / visibleItems;
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// An unspecified width measures every item, which means one adapter call per item.
		if (widthMode == MeasureSpec.UNSPECIFIED && getItemsCount() > 0) {
			// As wide as the widest item.
			width = 0;
			for (int i = 0; i < getItemsCount(); i++) {
				View view = getItemView(i);
				if (view != null) {
					measureItem(view, 0);
					width = Math.max(width, view.getMeasuredWidth());
				}
			}
		}
		// The row height is taken again at each measure, at the final width, since wrapping text
		// can change it.
		itemHeight = 0;
		if (getItemsCount() > 0) {
			View view = getItemView(0);
			if (view != null) {
				measureItem(view, width);
				itemHeight = view.getMeasuredHeight();
			}
		}
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// For example 5 rows of 48 px with 10 px padding top and bottom gives 260. EXACTLY keeps
		// the parent's height even if the rows do not fill it.
		int wanted = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = wanted;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			height = Math.min(height, wanted);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int height = getItemHeight();
		if (count == 0 || height == 0) {
			return;
		}
		int center = getHeight() / 2;
		// One row more than half on each side draws the items partly in view during a scroll.
		int rows = visibleItems / 2 + 1;
		int first = Math.max(0, currentItem - rows);
		int last = Math.min(count - 1, currentItem + rows);
		for (int i = first; i <= last; i++) {
			View view = getItemView(i);
			if (view == null) {
				continue;
			}
			measureItem(view, getWidth());
			// The current item's top is half a row above the centre, each other item sits one row
			// per index away, and all are shifted by the offset.
			int top = center - height / 2 + (i - currentItem) * height + scrollingOffset;
			canvas.save();
			canvas.translate(0, top);
			view.draw(canvas);
			canvas.restore();
		}
		// Lines above and below the middle row mark the selection.
		canvas.drawLine(0, center - height / 2, getWidth(), center - height / 2, centerPaint);
		canvas.drawLine(0, center + height / 2, getWidth(), center + height / 2, centerPaint);
	}
}
