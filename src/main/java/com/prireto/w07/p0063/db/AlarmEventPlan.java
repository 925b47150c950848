/*
 * Keeps a list of alarm entries as a JSON array stored through UserDefaults, converting between
 * JSON objects and AlarmEventBean. Each method reads the whole array, reads or changes it, and
 * writes the whole array back, so an entry is addressed only by its position in that array. Adding
 * appends at the end, updating rewrites one position in place, and deleting rebuilds the array
 * without one position, which shifts every later entry down by one.
 */
package com.prireto.w07.p0063.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmEventPlan {
	
	/**
	 * Keys of each stored JSON object; the readers fetch all four with getInt or getBoolean, so an
	 * object missing any of them cannot be converted.
	 */
	public static final String ALARM_TIME = "ALARM_TIME";
	public static final String OPEN_TYPE = "OPEN_TYPE";
	public static final String REPEAT = "REPEAT";
	public static final String REPEAT_TIME = "REPEAT_TIME";
	
	private Context mContext;
	
	private AlarmEventPlan() {
		
	}
	
	public AlarmEventPlan(Context context) {
		mContext = context;
	}
	
	/**
	 * Only the alarm time is taken from the bean; the new entry always starts with OPEN_TYPE
	 * false, REPEAT false and REPEAT_TIME 0, whatever the bean holds. A null bean stores nothing.
	 */
	public void addAlarmEvent(AlarmEventBean alarmBean){
		
		if (alarmBean == null) {
			return;
		}
		
		JSONArray jArray;
		try {
			jArray = UserDefaults.getUserDefault().getAlarmEventList();
			if (jArray == null || jArray.toString().equals("")) {
				jArray = new JSONArray();
			}
			JSONObject alarmJsonObj = new JSONObject();
			alarmJsonObj.put(ALARM_TIME, alarmBean.getAlarmTime());
			alarmJsonObj.put(OPEN_TYPE, false);
			alarmJsonObj.put(REPEAT, false);
			alarmJsonObj.put(REPEAT_TIME, 0);
			jArray.put(alarmJsonObj);
			
			UserDefaults.getUserDefault().saveAlarmEventList(jArray);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public List<AlarmEventBean> getAlarmEventList(){
		JSONArray jsonArray = UserDefaults.getUserDefault().getAlarmEventList();
		List<AlarmEventBean> alarmBeanList = new ArrayList<AlarmEventBean>();
		
		// On a JSONException the loop stops and the entries converted before the bad one are
		// returned; if the third object lacks REPEAT, a two-element list comes back.
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				
				AlarmEventBean bean = new AlarmEventBean(jsonObj.getInt(ALARM_TIME), jsonObj.getBoolean(OPEN_TYPE)
						, jsonObj.getBoolean(REPEAT), jsonObj.getInt(REPEAT_TIME));
				alarmBeanList.add(bean);
			}
			
			return alarmBeanList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return alarmBeanList;
	}
	
	
	public void updateAlarmEventPlan(int index, AlarmEventBean alarmBean){
		try {
			JSONArray jsonArray = UserDefaults.getUserDefault().getAlarmEventList();
			// An index at or past the array's length changes and saves nothing.
			if (index < jsonArray.length()) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(index);
				jsonObject.put(ALARM_TIME, alarmBean.getAlarmTime());
				jsonObject.put(OPEN_TYPE, alarmBean.isOpenType());
				jsonObject.put(REPEAT, alarmBean.isRepeat());
				jsonObject.put(REPEAT_TIME, alarmBean.getRepeatTime());
				UserDefaults.getUserDefault().saveAlarmEventList(jsonArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public AlarmEventBean getAlarmEventPlan(int index){
		JSONArray jsonArray = UserDefaults.getUserDefault().getAlarmEventList();
		JSONObject jsonObject;
		// Stays null when the index has no entry or the entry cannot be read, because
		// JSONArray.get and the typed getters throw JSONException, which is caught here.
		AlarmEventBean bean = null;
		try {
			jsonObject = (JSONObject) jsonArray.get(index);
			bean = new AlarmEventBean(jsonObject.getInt(ALARM_TIME), jsonObject.getBoolean(OPEN_TYPE)
					, jsonObject.getBoolean(REPEAT), jsonObject.getInt(REPEAT_TIME));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	public void deleteAlarmEventPlan(int index){
		JSONArray jsonArray = UserDefaults.getUserDefault().getAlarmEventList();
		try {
			// Deleting index 1 from [A, B, C] saves [A, C], so C is then found at index 1.
			if (index < jsonArray.length()) {
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < jsonArray.length(); i++) {
					if (i != index) {
						list.add(jsonArray.getJSONObject(i));
					}
				}
				UserDefaults.getUserDefault().saveAlarmEventList(new JSONArray(list));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Value holder used both to build entries from stored JSON and to carry all four fields into
	 * updateAlarmEventPlan.
	 */
	public static class AlarmEventBean {
		private int alarmTime;
		private boolean openType;
		private boolean repeat;
		private int repeatTime;

		private AlarmEventBean() {
			
		}

		public AlarmEventBean(int alarmTime, boolean openType, boolean repeat, int repeatTime) {
			this.alarmTime = alarmTime;
			this.openType = openType;
			this.repeat = repeat;
			this.repeatTime = repeatTime;
		}

		public int getAlarmTime() {
			return alarmTime;
		}

		public void setAlarmTime(int alarmTime) {
			this.alarmTime = alarmTime;
		}

		public boolean isOpenType() {
			return openType;
		}

		public void setOpenType(boolean openType) {
			this.openType = openType;
		}

		public boolean isRepeat() {
			return repeat;
		}

		public void setRepeat(boolean repeat) {
			this.repeat = repeat;
		}

		public int getRepeatTime() {
			return repeatTime;
		}

		public void setRepeatTime(int repeatTime) {
			this.repeatTime = repeatTime;
		}
	}
	
}
