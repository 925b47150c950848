package com.tallerix.w05.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter over a fixed array: each item is a centred line of text, items[i].toString().
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private Context context;
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		// Out of range gives null, which WheelView skips when drawing.
		if (index < 0 || index >= items.length) {
			return null;
		}
		TextView textView = getTextView(cachedView);
		textView.setText(items[index].toString());
		return textView;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		// Reuses the cached view the same way getItem does, blanked.
		TextView textView = getTextView(cachedView);
		textView.setText("");
		return textView;
	}

	/**
	 * The array never changes, so there is nothing to report to observers.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	private TextView getTextView(View cachedView) {
		// A cached view of another type is not reused; a new TextView is made instead.
		if (cachedView instanceof TextView) {
			return (TextView) cachedView;
		}
		TextView textView = new TextView(context);
		// A TextView re-laid out by setText needs layout params even without a parent.
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER);
		// One line each keeps every row the same height, as WheelView takes that height from the
		// first item.
		textView.setLines(1);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textView.setTextColor(0xFF333333);
		// 8 dp converted to pixels for this screen's density.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				context.getResources().getDisplayMetrics());
		textView.setPadding(0, padding, 0, padding);
		return textView;
	}
}
