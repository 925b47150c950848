package com.tallerix.w05.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that moves a partner view along with it (the chart strip and its hour
 * labels scroll together).
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {
	private View scrollView;

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The partner takes this view's x and y as they are, so both should scroll content of the same
	 * width. Null stops the following.
	 */
	public void setScrollView(View scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Scrolling the partner to the position it already has does not call back, so the two
		// views do not loop.
		if (scrollView != null) {
			scrollView.scrollTo(l, t);
		}
	}
}
