/*
 * Fills a ListView with UV readings, each row showing a timestamp and the reading's value. The
 * timestamp is built from the entity's month, day, hour, minute and second. The date part depends
 * on LanguageUtil, with MonthUtil month names for Portuguese and other locales and a numeric form
 * for Chinese. Rows reuse their views through a ViewHolder tag, and setNotifly swaps the list and
 * redraws.
 */
package com.tallerix.w05.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerix.w05.data.UvEntity;
import com.tallerix.w05.utils.LanguageUtil;
import com.tallerix.w05.utils.MonthUtil;
import com.prireto.p0063.R;

import java.util.List;

public class UVAdapter extends BaseAdapter {
	public static class ViewHolder {  
        TextView uv;  
  
        TextView time;  
  
        LinearLayout item;  
    }
	
    private Context context;  
    private List<UvEntity> list;
    
    
    public UVAdapter(){
    	
    }
    public UVAdapter(Context context,List<UvEntity> lis) {
    	this.context=context;
    	this.list=lis;
	}
    
	@Override
	public int getCount() {
		// A null list shows no rows, which is the state of an adapter made with the no-argument
		// constructor.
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
			// Inflating without a parent skips the root's XML layout parameters. The holder is
			// tagged onto the view for reuse.
			convertView = LayoutInflater.from(context).inflate(R.layout.uv_listview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.time=(TextView)convertView.findViewById(R.id.tv_uv_time);
            viewHolder.uv=(TextView)convertView.findViewById(R.id.tv_uv_index);
            convertView.setTag(viewHolder);  
		}else{
            viewHolder = (ViewHolder) convertView.getTag();  
		}
		// Each of hour, minute and second is padded to two digits: 9 becomes "09", while 14 stays
		// "14".
		String hour;
		if(list.get(position).getHour()<10){
			hour="0"+list.get(position).getHour();
		}else{
			hour=""+list.get(position).getHour();
		}
		String minute;
		if(list.get(position).getMin()<10){
			minute="0"+list.get(position).getMin();
		}else{
			minute=""+list.get(position).getMin();
		}
		String second;
		if(list.get(position).getSec()<10){
			second="0"+list.get(position).getSec();
		}else{
			second=""+list.get(position).getSec();
		}
		// The Portuguese check comes before the Chinese one, so a locale that passes isPT takes
		// the first branch no matter what isChinese would say.
		if (LanguageUtil.isPT()) {
			String date = MonthUtil.getPTMon(list.get(position).getMonth())+ " " + list.get(position).getDay();
			viewHolder.time.setText(date +" "+ hour + ":" + minute + ":" + second);
			viewHolder.uv.setText(list.get(position).getValue()+"");
		} else {
			if(LanguageUtil.isChinese()){
				// Month 3, day 5 at 9:07:30 gives "3月5日09:07:30", with no space between date and
				// time, unlike the other two branches.
				String date = list.get(position).getMonth()+"月"+ list.get(position).getDay()+"日";
				viewHolder.time.setText(date+hour+":"+minute+":"+second);
				viewHolder.uv.setText(list.get(position).getValue()+"");
			}else{
				// In the default branch the same reading shows as the getMon result for 3, then "
				// 5 09:07:30".
				String date = MonthUtil.getMon(list.get(position).getMonth())+ " "+ list.get(position).getDay();
				viewHolder.time.setText(date +" "+ hour + ":"+ minute+ ":" + second);
				viewHolder.uv.setText(list.get(position).getValue()+"");
			}
		}
		return convertView;
	}
	
   /**
    * Replaces the list reference without copying and notifies observers so that rows are rebuilt.
    */
   public void setNotifly(List<UvEntity> lis){
	   this.list=lis;
	   notifyDataSetChanged();
   }
}
