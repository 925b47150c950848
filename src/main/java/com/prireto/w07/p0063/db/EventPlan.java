/*
 * Keeps a list of dated plans (title, content, time in epoch milliseconds) as JSON objects in the
 * UserDefaults event list, and drives one wake-up alarm for the earliest of them. The write paths
 * savePlan, updatePlan and deletePlan pass the list through sortPlan, which sorts it by time and
 * drops plans already in the past, then store it and call changeEventAlarm. changeEventAlarm reads
 * the stored list back and arms the alarm at element 0, so it depends on that earliest-first
 * order. setNextAlarm drops the head entry and re-arms for the next one.
 */
package com.prireto.w07.p0063.db;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPlan {
	/**
	 * Keys of each stored plan object; TIME holds epoch milliseconds.
	 */
	public static  final String CONTENT="CONTENT";
	public static  final String TITLE="TITLE";
    public static final String INDEX = "INDEX";
	public static  final String TIME="TIME";

	private Context mContext;
	public EventPlan(Context context) {
		mContext = context;
	}

    public void savePlan(String title,Calendar time,String content){
        // Zeroes the seconds so the alarm fires on the minute; this also changes the caller's
        // Calendar.
        time.set(Calendar.SECOND, 00);
		long timeLong = time.getTimeInMillis();
		JSONArray list;
		try {
			list = UserDefaults.getUserDefault().getEventList();
			// Falls back to a fresh array when nothing has been stored yet.
			if (list == null || list.toString().equals("")) {
				list = new JSONArray();
			}
			JSONObject ob = new JSONObject();
			ob.put(TITLE, title);
			ob.put(CONTENT, content);
			ob.put(TIME, timeLong);
			list.put(ob);

            // Example, with the time now 09:30 and stored plans 09:00 and 11:00: adding 10:05
            // sorts to 09:00, 10:05, 11:00, then 09:00 is dropped, so [10:05, 11:00] is saved and
            // the alarm is set for 10:05.
            ArrayList<JSONObject> plans = sortPlan(list);
            UserDefaults.getUserDefault().saveEventList(new JSONArray(plans));
            changeEventAlarm();
		} catch (JSONException e) {
			e.printStackTrace();
            Toast.makeText(mContext,"Error",Toast.LENGTH_LONG).show();
		}

    }

    public void updatePlan(int index,String title,Calendar time,String content){
        long timeLong = time.getTimeInMillis();
        JSONArray list;
        try {
            list = UserDefaults.getUserDefault().getEventList();

            // The index counts positions in the stored list, the same order loadPlan returns once
            // past plans are pruned; after the edit the re-sort may move the entry.
            JSONObject ob = (JSONObject) list.get(index);
            ob.put(TITLE, title);
            ob.put(CONTENT, content);
            ob.put(TIME, timeLong);

            ArrayList<JSONObject> plans = sortPlan(list);
            UserDefaults.getUserDefault().saveEventList(new JSONArray(plans));
            changeEventAlarm();

        } catch (JSONException e) {
			e.printStackTrace();
            Toast.makeText(mContext,"Error",Toast.LENGTH_LONG).show();
        }

    }
    public JSONObject getEventPlan(int id){
        JSONArray list = UserDefaults.getUserDefault().getEventList();
        JSONObject object = null;
        try {
            // An index out of range throws JSONException, so null is returned.
            object = (JSONObject) list.get(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
            return object;
    }
    public void deletePlan(int id){
        JSONArray list = UserDefaults.getUserDefault().getEventList();
        try {
            // The id counts positions in the sorted, pruned list, matching loadPlan; an id at or
            // past its size changes nothing.
            ArrayList<JSONObject> plans = sortPlan(list);
            if(id<plans.size()){
                plans.remove(id);
                UserDefaults.getUserDefault().saveEventList(new JSONArray(plans));
                changeEventAlarm();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }

	@SuppressLint("NewApi")
	private void changeEventAlarm() {
		JSONArray list = UserDefaults.getUserDefault().getEventList();
		// With an empty list nothing is scheduled and any pending alarm is cancelled.
		if(list.length()>0)
			try {
				long time = list.getJSONObject(0).getLong(TIME);

				AlarmManager alarmService = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				// Intent equality ignores extras, so the cancel branch's intent without the TIME
				// extra still matches this one.
				Intent intent = new Intent("EVENT_NOTIFLY_ACTION");
				intent.putExtra(TIME, "111111111111");
				PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, 0,
						intent, PendingIntent.FLAG_ONE_SHOT);
				// set replaces any earlier alarm registered with an equal PendingIntent (same
				// action, request code 0), so only one event alarm is pending at a time.
				alarmService.set(AlarmManager.RTC_WAKEUP, time, pendIntent);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		else
			((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(mContext, 0,
					new Intent("EVENT_NOTIFLY_ACTION"), PendingIntent.FLAG_ONE_SHOT));
	}
	
    private static void sortEventList(ArrayList<JSONObject> list){
        Collections.sort(list, new Comparator<JSONObject>(){
            @Override
            public int compare(JSONObject o1,JSONObject o2){
                // Entries missing TIME compare as equal, and Collections.sort is stable, so they
                // keep their relative order.
                int c = 0;
                try {
                    long start1 = o1.getLong(TIME);
                    long start2 = o2.getLong(TIME);
                    c = Long.compare(start1, start2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return c;
            }
        });
    }


    private ArrayList<JSONObject> sortPlan(JSONArray list) throws JSONException{
        ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
        for(int i=0;i<list.length();i++){
            jsons.add(list.getJSONObject(i));
        }
        sortEventList(jsons);
        boolean isRemove = false;

        long current = System.currentTimeMillis();

        // After sorting, all past plans sit at the front, so popping the head while it is earlier
        // than now removes exactly those.
        while (jsons.size()>0&&jsons.get(0).getLong(TIME)<current)
        {
            jsons.remove(0);
            isRemove = true;
        }
        // Stores the pruned list only when something was removed; the callers that write also save
        // the returned list themselves.
        if(isRemove)
            UserDefaults.getUserDefault().saveEventList(new JSONArray(jsons));
        return jsons;
    }


	public ArrayList<JSONObject> loadPlan() {
		JSONArray list = UserDefaults.getUserDefault().getEventList();
        ArrayList<JSONObject> jsons;
        try {
            jsons = sortPlan(list);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any entry that is not an object with a numeric TIME yields an empty list rather than
            // a partial one.
            jsons = new ArrayList<JSONObject>();
        }
        return jsons;

	}

    public JSONObject getFirstPlan() {
        JSONObject object = null;
        JSONArray list = UserDefaults.getUserDefault().getEventList();

        if (list.length() > 0) {
            try {
                // Reads the stored head without re-sorting or pruning, so it may be a plan whose
                // time has passed; null when the list is empty.
                object = list.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    public void setNextAlarm() {
        JSONArray list = UserDefaults.getUserDefault().getEventList();
        if (list.length() > 0) {
            ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
            for (int i = 0; i < list.length(); i++) {
                try {
                    jsons.add(list.getJSONObject(i));
                } catch (JSONException e) {
                    // Leaves the stored list and alarm untouched if any entry is not a JSON
                    // object.
                    return;
                }
            }
            // Drops the head entry (the one the current alarm was armed for) and arms the alarm
            // for the new head.
            jsons.remove(0);
            UserDefaults.getUserDefault().saveEventList(new JSONArray(jsons));
            changeEventAlarm();
        }
    }

    public void savePlan(ArrayList<JSONObject> plan) {
        // Stores the list exactly as given: it is not sorted or pruned here, and the alarm is not
        // updated.
        UserDefaults.getUserDefault().saveEventList(new JSONArray(plan));
    }

}
