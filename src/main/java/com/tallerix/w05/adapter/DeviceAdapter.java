/*
 * Feeds a ListView with rows for scanned devices: each row shows a signal-strength icon chosen
 * from the RSSI, the raw RSSI number and the device name. Row views are inflated once and then
 * reused, with a ViewHolder kept in each view's tag. setNotifly can swap in a new list later,
 * which triggers a redraw.
 */
package com.tallerix.w05.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerix.w05.utils.DeviceEntity;
import com.prireto.p0063.R;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
	/**
	 * Caches a row's child views so that findViewById runs only when the row is first inflated.
	 */
	public static class ViewHolder {  
        ImageView img;  
  
        TextView near;  

        public TextView name;  
        
        TextView go; 
        
        LinearLayout item;  
    }  
	
    private Context context;  
    private List<DeviceEntity> list;
    
    
    public DeviceAdapter(){
    	
    }
    public DeviceAdapter(Context context,List<DeviceEntity> lis) {
    	this.context=context;
    	this.list=lis;
	}
    
	@Override
	public int getCount() {
		// A null list gives zero rows, so an adapter built with the no-argument constructor shows
		// an empty list until setNotifly supplies one.
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list==null?null:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView==null){
			// The null parent means the root's XML layout parameters are not applied. The holder
			// goes into the tag so later binds of this view skip the lookups.
			convertView = LayoutInflater.from(context).inflate(R.layout.mydevice_cnfirm_connetion_item, null);
            viewHolder = new ViewHolder();
            viewHolder.img=(ImageView)convertView.findViewById(R.id.mydevice_cnfirm_connetion_item_img);
            viewHolder.near=(TextView)convertView.findViewById(R.id.mydevice_cnfirm_connetion_item_near);
            viewHolder.name=(TextView)convertView.findViewById(R.id.mydevice_cnfirm_connetion_item_name);
            convertView.setTag(viewHolder);
		}else{
            viewHolder = (ViewHolder) convertView.getTag();  
		}
		// Sorts the RSSI into three buckets: -50 and -60 pass the first test and get the high
		// icon, -70 falls into the middle bucket, and -85 or -120 get the low icon.
		if(list.get(position).getRssi()>=-60){
			viewHolder.img.setImageResource(R.drawable.icon_signal_high);
		}else if(list.get(position).getRssi()<-60&&list.get(position).getRssi()>=-80){
			viewHolder.img.setImageResource(R.drawable.icon_signal_mid);
		}else if(list.get(position).getRssi()<-80&&list.get(position).getRssi()>=-120){
			viewHolder.img.setImageResource(R.drawable.icon_signal_low);
		}
		// Appending an empty string turns the int into text, and a null name becomes the text
		// "null".
		viewHolder.near.setText(list.get(position).getRssi()+"");
		viewHolder.name.setText(list.get(position).getName()+"");
		return convertView;
	}
	
   /**
    * Stores the caller's list reference itself, not a copy, then makes the attached view query
    * counts and rows again.
    */
   public void setNotifly(List<DeviceEntity> lis){
	   this.list=lis;
	   notifyDataSetChanged();
   }
}
