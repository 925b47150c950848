package com.tallerix.w05.view;

import java.util.List;

import android.content.Context;
import android.util.AttributeSet;

import com.tallerix.w05.bean.Pickers;
import com.tallerix.w05.wheel.OnWheelScrollListener;
import com.tallerix.w05.wheel.WheelView;
import com.tallerix.w05.wheel.adapters.ArrayWheelAdapter;

/**
 * Wheel of Pickers showing their content. When the user lets it come to rest, the centred entry
 * is reported to the listener.
 */
public class PickerScrollView extends WheelView implements OnWheelScrollListener {
	private List<Pickers> data;
	private onSelectListener selectListener;

	public interface onSelectListener {
		void onSelect(Pickers pickers);
	}

	public PickerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addScrollingListener(this);
	}

	/**
	 * The list is kept so the report hands back the Pickers itself, found at the same index as its
	 * text.
	 */
	public void setData(List<Pickers> list) {
		data = list;
		String[] contents = new String[list.size()];
		for (int i = 0; i < contents.length; i++) {
			contents[i] = list.get(i).getShowConetnt();
		}
		setViewAdapter(new ArrayWheelAdapter<String>(getContext(), contents));
	}

	/**
	 * Centres the entry at index without reporting it.
	 */
	public void setSelected(int index) {
		setCurrentItem(index);
	}

	public void setOnSelectListener(onSelectListener listener) {
		selectListener = listener;
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// Nothing is reported before setData or for an empty list. setSelected never gets here,
		// since it does not scroll.
		if (selectListener != null && data != null && !data.isEmpty()) {
			selectListener.onSelect(data.get(getCurrentItem()));
		}
	}
}
