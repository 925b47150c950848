/*
 * Keeps contact cards as JSON objects in the UserDefaults NFC list and converts them to and from
 * NFCObject. Each add, update or delete reads the whole list, changes it, and writes it back
 * through toSaveNFCDB. That step rebuilds the array and keeps only the entries that are JSON
 * objects. The birth date is stored as epoch milliseconds and turned back into a Date on read.
 * NFCObject holds one card's fields and renders them as vCard 3.0 text.
 */
package com.prireto.w07.p0063.db;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import com.tallerix.w05.utils.SimpleDateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NFCDB {

	/**
	 * Keys of each stored card object; BIRTHER holds the birth date as epoch milliseconds.
	 */
	public static final String NAME = "NAME";
	public static final String COMPANY = "COMPANY";
	public static final String ADDRESS = "ADDRESS";
	public static final String TEL = "TEL";
	public static final String WEB = "WEB";
	public static final String BIRTHER = "BIRTHER";
	@SuppressLint("NewApi")
	public NFCDB() {

	}
	@SuppressLint("NewApi")
	public void addNFC(NFCObject object){
        JSONArray list;
        try {
            list = UserDefaults.getUserDefault().getNfcList();
            if (list == null || list.toString().equals("")) {
                list = new JSONArray();
            }
            JSONObject ob = new JSONObject();
            // With Android's JSONObject, putting a null value removes the key, so a card with a
            // null field is stored without that key and later reads of it fail.
            ob.put(NAME, object.getName());
            ob.put(COMPANY, object.getCompany());
            ob.put(ADDRESS, object.getAddress());
            ob.put(TEL, object.getTel());
            ob.put(WEB, object.getWeb());
            // A null birth date throws NullPointerException here, which the JSONException handler
            // does not catch.
            ob.put(BIRTHER, object.getBirtherDate().getTime());
            list.put(ob);

            toSaveNFCDB(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
    public void updateNFC(int index,NFCObject object){
        JSONArray list;
        try {
            list = UserDefaults.getUserDefault().getNfcList();

            // Edits the object in place inside the fetched array; an out-of-range index throws
            // JSONException and nothing is saved.
            JSONObject ob = (JSONObject) list.get(index);
            ob.put(NAME, object.getName());
            ob.put(COMPANY, object.getCompany());
            ob.put(ADDRESS, object.getAddress());
            ob.put(TEL, object.getTel());
            ob.put(WEB, object.getWeb());
            ob.put(BIRTHER, object.getBirtherDate().getTime());

            toSaveNFCDB(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public NFCObject getNFC(int index){
        JSONObject object;
        JSONArray list = UserDefaults.getUserDefault().getNfcList();
        NFCObject nfc = null;
        try {
            // Returns null when the index is out of range or any key is missing from the stored
            // object.
            object = (JSONObject) list.get(index);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(object.getLong(BIRTHER));
            nfc = new NFCObject(object.getString(NAME),object.getString(COMPANY),object.getString(ADDRESS),object.getString(TEL),object.getString(WEB),
                    calendar.getTime());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return nfc;
    }
    public void deleteNFC(int id){
        JSONArray list = UserDefaults.getUserDefault().getNfcList();
        if (list == null || list.toString().equals("")) {
            list = new JSONArray();
        }

        // JSONArray.remove needs API 19, hence the KITKAT target; an out-of-range id leaves the
        // list unchanged but it is still written back.
        if(id<list.length()){
            list.remove(id);
        }

        toSaveNFCDB(list);
    }
    private void toSaveNFCDB(JSONArray jsonArray){

        List<JSONObject> jsonList = getNfcDBList(jsonArray);

        UserDefaults.getUserDefault().saveNfcList(new JSONArray(jsonList));
    }

    private List<JSONObject> getNfcDBList(JSONArray jsonArray){
        List<JSONObject> jsonList = new ArrayList<JSONObject>();
        for(int i=0;i<jsonArray.length();i++) {
            try {
                // An entry that is not a JSON object throws here and is skipped, so it disappears
                // from the saved list.
                jsonList.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonList;
    }
    public List<NFCObject> getNfcList(){
        JSONArray jsonArray = UserDefaults.getUserDefault().getNfcList();
        List<NFCObject> nfcList = new ArrayList<NFCObject>();

        try {
            // The first record that lacks a key or is not an object ends the loop; the cards read
            // before it are still returned.
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                long time = jsonObject.getLong(BIRTHER);
                Date date = new Date();
                date.setTime(time);
                NFCObject nfcObject = new NFCObject(jsonObject.getString(NAME),jsonObject.getString(COMPANY),jsonObject.getString(ADDRESS),jsonObject.getString(TEL),jsonObject.getString(WEB),
                        date);
                nfcList.add(nfcObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return nfcList;
    }

	public static class NFCObject{
		private String name;
		private String company;
		private String address;
		private String tel;
		private String web;
		private Date birtherDate;
		/**
		 * Private no-argument constructor, so outside code must build a card through the full
		 * constructor.
		 */
		private NFCObject(){}
		
		public NFCObject(String name,String company,String address,String tel,String web,Date birther){
			this.name= name;
			this.company = company;
			this.address = address;
			this.tel = tel;
			this.web = web;
			this.birtherDate = birther;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getCompany() {
			return company;
		}
		public void setCompany(String company) {
			this.company = company;
		}
		public String getAddress() {
			return address;
		}
		public void setAddress(String address) {
			this.address = address;
		}
		public String getTel() {
			return tel;
		}
		public void setTel(String tel) {
			this.tel = tel;
		}
		public String getWeb() {
			return web;
		}
		public void setWeb(String web) {
			this.web = web;
		}
		public Date getBirtherDate() {
			return birtherDate;
		}
		public void setBirtherDate(Date birtherDate) {
			this.birtherDate = birtherDate;
		}

        /**
         * Produces one line per property separated by newlines; values are appended without
         * escaping, and a null field prints as the text null.
         */
        public String getNfcString(){
            StringBuilder s = new StringBuilder();
            s.append("BEGIN:VCARD").append("\n");
            s.append("VERSION:3.0").append("\n");

            s.append("FN:").append(getName()).append("\n");
            s.append("ORG:").append(getCompany()).append("\n");
            // Places the address in the street position of the structured ADR value, after two
            // empty components.
            s.append("ADR:;;").append(getAddress()).append(";;;;;").append("\n");
            s.append("TEL:").append(getTel()).append("\n");
            s.append("URL:").append(getWeb()).append("\n");
            s.append("BDAY:").append(SimpleDateUtils.getDateString(getBirtherDate())).append("\n");
            s.append("END:VCARD");
            return s.toString();
        }
	}
}
