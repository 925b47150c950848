/*
 * Binds notification entries, each with text, a logo and a toggle icon, to a ListView. While
 * binding a row, the adapter stamps each bean with its position and attaches it as the toggle's
 * tag. The adapter is itself the click listener for every toggle. A click flips the bean's flag in
 * place, shows it as the selected state and passes the bean to the optional callback.
 */
package com.tallerix.w05.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerix.w05.bean.NotiflyBean;
import com.prireto.p0063.R;

import java.util.List;

public class NotiflyAdapter extends BaseAdapter implements View.OnClickListener {
	public interface onNotiflyTypeClick {
		public void onTypeClick(NotiflyBean notiflyBean);
	}

	private LayoutInflater inflater;
	private List<NotiflyBean> beanList;

	/**
	 * Private, so every instance must get an inflater from a context.
	 */
	private NotiflyAdapter() {

	}

	private onNotiflyTypeClick typeClick;

	public NotiflyAdapter(Context context, List<NotiflyBean> list,
			onNotiflyTypeClick typeClick) {
		inflater = LayoutInflater.from(context);
		this.beanList = list;
		this.typeClick = typeClick;
	}

	@Override
	public int getCount() {
		// beanList must not be null, since size() is called on it directly.
		return beanList.size();
	}

	@Override
	public Object getItem(int position) {
		return beanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notifly_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) convertView.findViewById(R.id.notifly_item_text);
			viewHolder.type = (ImageView) convertView.findViewById(R.id.notifly_item_type);
			viewHolder.itemLogo = (ImageView) convertView.findViewById(R.id.notifly_item_logo);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		NotiflyBean bean = beanList.get(position);

		viewHolder.text.setText( bean.getText() );
		viewHolder.type.setSelected( bean.isType() );
		viewHolder.itemLogo.setImageResource( bean.getImageID() );

		// Index and tag are reset on every bind because recycled rows move between positions, and
		// onClick reads the bean back from this tag.
		bean.setIndex(position);
		viewHolder.type.setTag(bean);

		viewHolder.type.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		NotiflyBean bean = (NotiflyBean) v.getTag();
		// The list's own bean is changed, so the new state survives scrolling and is shown again
		// by setSelected when the row is bound next.
		bean.setType(!bean.isType());

		v.setSelected(bean.isType());
		if (typeClick != null) {
			typeClick.onTypeClick( bean );
		}
	}

	private class ViewHolder {
		TextView text;
		ImageView type;
		ImageView itemLogo;
	}
}
