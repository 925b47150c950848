/*
 * Keeps a device's watch, sports, UV and UUID records in SQLite tables whose create and alter
 * statements it exposes as public constants. Every method opens its database through the DBUtils
 * helper given to the constructor and stores it in the shared db field, and close() closes
 * whichever database that field holds last. Batch watch inserts first read the newest stored time
 * for the device and then write only later beans inside one transaction. Most update, delete and
 * query methods close the database in a finally block, so callers get a fresh open on the next
 * call. Failures mostly surface as -1, false or an empty list rather than as exceptions.
 */
package com.prireto.w07.p0063.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallerix.w05.bean.SportsBean;
import com.tallerix.w05.bean.WatchBean;
import com.tallerix.w05.data.UUIDBean;
import com.tallerix.w05.data.UvEntity;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.umeng.socialize.utils.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SportsDBUtils {
	private static final String UV_NAME = "UV_NAME";

	/** bluetooth address */
	private static final String BLUETOOTH_ADDRESS = "BLUETOOTH_ADDRESS";
	
	/** sports record table */
	private static final String SPORTS_NAME = "SPORTS_NAME";
	private static final String SPORTS_DATE_TIME = "SPORTS_DATE_TIME";
	private static final String SPORTS_STEP = "SPORTS_STEP";
	private static final String STEP_TARGET = "STEP_TARGET";
	private static final String DATA_TYPE = "DATA_TYPE";
	
	/** uuid table */
	private static final String UUID_NAME = "UUID_NAME";
	private static final String UUID_ID = "UUID_ID";

	/** uv record table */
	private static final String UV_DATE = "UV_DATE";
	private static final String UV_VALUE = "UV_VALUE";
	private static final String UV_YEAR = "UV_YEAR";
	private static final String UV_MONTH = "UV_MONTH";
	private static final String UV_DAY = "UV_DAY";
	private static final String UV_HOUR = "UV_HOUR";
	private static final String UV_MIN = "UV_MIN";
	private static final String UV_SEC = "UV_SEC";
    
	/** old record table*/
	private static final String WATCH_NAME = "WATCH_NAME";
	private static final String DATE_TIME = "DATE_TIME";
	private static final String STEPS = "STEPS";
	private static final String STATE = "STATE";
	private static final String SLEEP_DATA = "SLEEP_DATA";
	private static final String SIT_TARGET = "SIT_TARGET";
	private static final String SLEEP_TARGET = "SLEEP_TARGET";
	private static final String UUID = "UUID";

	/**
	 * The UUID table gets an autoincrement integer id beside the stored UUID string, so inserting
	 * the same UUID twice yields two rows rather than a conflict.
	 */
	public static final String CREATE_UUID_LIST = "create table "+UUID_NAME +"(id integer PRIMARY KEY autoincrement" +" ,"+ UUID_ID +" varchar(30) )";
	public static final String CREATE_UV_TABLE_SQ_1_0 = "create table "+ UV_NAME +"("+ UV_DATE +" DATETIME ,"+ UV_VALUE +" int ,"
			+ UV_YEAR +" int ,"+ UV_MONTH +" int ,"+ UV_DAY+" int ,"+ UV_HOUR+" int ,"+ UV_MIN+" int ,"+ UV_SEC+" int )";

	/**
	 * Uses "if not exists" so running it against a database that already has the WATCH_NAME table
	 * is a no-op.
	 */
	public static final String CREATE_SPORTS_TABLE_SQ_1_0 = " create table if not exists "+ WATCH_NAME +" (DATE_TIME DATETIME  ," + STEPS +" int ,"+ STATE +" int ,"+ STEP_TARGET +" int ,"
	+ DATA_TYPE+" int, "+ SLEEP_DATA +" int ,"+ SIT_TARGET +" int ,"+ SLEEP_TARGET+" int )";
	

	public static final String  CREATE_SPORTS_TABLE_SQ_2_0 = " create table if not exists "+ SPORTS_NAME +" (SPORTS_DATE_TIME DATETIME  ," + SPORTS_STEP +" int ,"
	+ STEP_TARGET+" int ,"+ DATA_TYPE+" int, "+ BLUETOOTH_ADDRESS +" varchar(30) )";
	/**
	 * Adds to an existing WATCH_NAME table the UUID column that CREATE_SPORTS_TABLE_SQ_2_0_1
	 * declares from the start; every per-device WATCH_NAME query below filters on that column.
	 */
	public static final String ALTER_SPORTS_TABLE_SQ_2_0 = "alter table "+ SportsDBUtils.WATCH_NAME +
			" add "+ UUID +" varchar(30) ;";
	/**
	 * Same columns as CREATE_SPORTS_TABLE_SQ_1_0 plus the UUID varchar column.
	 */
	public static final String CREATE_SPORTS_TABLE_SQ_2_0_1 = " create table if not exists "+ WATCH_NAME +" (DATE_TIME DATETIME  ,"
	+ STEPS +" int ,"+ STATE +" int ,"+ STEP_TARGET +" int ,"+ DATA_TYPE +"" +
			" int, "+ SLEEP_DATA +" int ,"+ SIT_TARGET +" int ,"+ SLEEP_TARGET +" int ,"+ UUID +" varchar(30) )";
	
	/**
	 * The no-argument constructor is private, so every instance must be built with a DBUtils.
	 */
	private SportsDBUtils(){}
	
	private DBUtils dbUtis;
	/**
	 * Shared by all methods: each call overwrites it with the database it opens, and close() acts
	 * on this field only.
	 */
	private SQLiteDatabase db;
	
	public SportsDBUtils(DBUtils dbUtis){
		this.dbUtis = dbUtis;
	}
	
	/**
	 * Writes one WatchBean as a WATCH_NAME row tagged with the given uuid and returns SQLite's row
	 * id, or -1 when the insert fails. The db argument is replaced by a writable database from
	 * dbUtis before use. STATE is always stored as 1, so toUpdateState and toDeleteState, which
	 * act on STATE 0, never match rows written here.
	 */
	private long insertWatch(SQLiteDatabase db, WatchBean watchBean,String uuid){
		db = dbUtis.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DATE_TIME, SimpleDateUtils.getDateTimeString(watchBean.getDateTime()));
		cv.put(STEPS, watchBean.getStep());
		cv.put(STEP_TARGET, watchBean.getStepTarget());
		cv.put(STATE, 1);
		cv.put(SLEEP_DATA, watchBean.getSleepData());
		cv.put(SIT_TARGET, watchBean.getSitTarget());
		cv.put(SLEEP_TARGET, watchBean.getSleepTarget());
		cv.put(DATA_TYPE, watchBean.getDataType());
		cv.put(UUID, uuid);
		return db.insert(WATCH_NAME, null, cv);		
	}

	/**
	 * save uuid
	 */
	public long insert(UUIDBean userBean){
		// Stays -1 when the insert throws SQLException, so callers see the same failure value
		// SQLiteDatabase.insert returns.
		long rs = -1L;
		db = dbUtis.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(UUID_ID,userBean.getUuid());
		try{
			rs = db.insert(UUID_NAME, null, cv);
		} catch(SQLException e){
			e.printStackTrace();
		}
		return rs;
	}

	/**
	 * judge is have uuid
	 */
	public boolean  haveUUID(UUIDBean userBean){
		boolean ishave = false;
		db = dbUtis.getWritableDatabase();
		// The UUID is bound as a parameter; any number of matching rows, one or more, gives true.
		Cursor cursor = db.query(UUID_NAME,null,UUID_ID + " = ?",new String[]{userBean.getUuid()},null,null,null);
		if (cursor != null){
			while(cursor.moveToNext()){
				ishave = true;
			}
			cursor.close();
		}
		Log.w("ARZE","run------------------>"+ishave);
		return ishave;
	}



	/**
	 * Builds a row from the sports-table column names and the device address, and returns the row
	 * id from db.insert, or -1 on failure.
	 */
	private long insertSportDay(SQLiteDatabase db, SportsBean sportsBean,String bluetoothAddress) {
		ContentValues cv = new ContentValues();
		cv.put(SPORTS_DATE_TIME, SimpleDateUtils.getDateTimeString(sportsBean.getDateTime()));
		cv.put(SPORTS_STEP, sportsBean.getStep());
		cv.put(STEP_TARGET, sportsBean.getStepTarget());
		cv.put(DATA_TYPE, sportsBean.getDataType());
		cv.put(BLUETOOTH_ADDRESS, bluetoothAddress);
		return db.insert(WATCH_NAME, null, cv);
	}

	/**
	 * save uv data list
	 */
	public boolean insertUvValue(List<UvEntity> uvEntitys){
		boolean rs = false;
		int sum = 0;
		try{
			// The count grows for each call whatever that call returns, so the result is true
			// whenever the loop ends without an exception reaching this catch; an empty list gives
			// sum 0 equal to size 0 and so true.
			for(UvEntity itemUv : uvEntitys){
				this.insertUvValue(itemUv);
				sum ++;
			}
			if(sum == uvEntitys.size()) rs = true;
		}catch (SQLException e){}

		return rs;
	}

	public boolean insertUvValue(UvEntity uvEntity){
		boolean rs = false;
		try{
			db = dbUtis.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(UV_DATE, uvEntity.getDate());
			cv.put(UV_VALUE, uvEntity.getValue());
			cv.put(UV_YEAR, uvEntity.getYear());
		    cv.put(UV_MONTH, uvEntity.getMonth());
		    cv.put(UV_DAY, uvEntity.getDay());
		    cv.put(UV_HOUR, uvEntity.getHour());
		    cv.put(UV_MIN, uvEntity.getMin());
		    cv.put(UV_SEC, uvEntity.getSec());
		    long rsValue = db.insert(UV_NAME, null, cv);
		    // SQLiteDatabase.insert returns -1 on failure and a non-negative row id on success, so
		    // any value from 0 upward counts as stored.
		    if(0L <= rsValue){
		    	rs = true;
		    }
		}catch(SQLException e){}
		return rs;
	}

	/**
	 * Reads UV rows into entities, ordered by UV_DATE descending when isOderBy is true and
	 * ascending otherwise. qKey is placed into the where clause as a column name while qValue is
	 * bound as a string; for example qKey UV_DAY and qValue 5 select rows where UV_DAY = '5'. A
	 * null qKey returns every row. The list is empty when nothing matches or an SQLException
	 * occurs.
	 */
	public List<UvEntity> getUVData(String qKey, int qValue, boolean isOderBy) {
	    List<UvEntity> uvEntitys = new ArrayList<UvEntity>();
	    UvEntity uvEntity ;
	    String sqlOderBy = null;
	    Cursor cursor = null;
	    if (isOderBy){
	        sqlOderBy = UV_DATE + " desc";
	    } else {
            sqlOderBy = UV_DATE + " asc";
		}
	    try{
		     db = dbUtis.getWritableDatabase();
			 if (qKey != null){
				 cursor = db.query(UV_NAME, null, qKey + " = ?",  new String[] { String.valueOf(qValue) }, null, null, sqlOderBy);
			 }else{
				 cursor = db.query(UV_NAME, null, null, null, null, null, sqlOderBy);
			 }
			 if (null != cursor) {
			     while (cursor.moveToNext()) {
		            uvEntity = new UvEntity();
		            // UV_DATE is read back as a long, matching the value insertUvValue stored from
		            // getDate().
		            uvEntity.setDate(cursor.getLong(cursor.getColumnIndex(UV_DATE)));
		            uvEntity.setValue(cursor.getInt(cursor.getColumnIndex(UV_VALUE)));
                    uvEntity.setYear(cursor.getInt(cursor.getColumnIndex(UV_YEAR)));
		            uvEntity.setMonth(cursor.getInt(cursor.getColumnIndex(UV_MONTH)));
		            uvEntity.setDay(cursor.getInt(cursor.getColumnIndex(UV_DAY)));
                    uvEntity.setHour(cursor.getInt(cursor.getColumnIndex(UV_HOUR)));
		            uvEntity.setMin(cursor.getInt(cursor.getColumnIndex(UV_MIN)));
		            uvEntity.setSec(cursor.getInt(cursor.getColumnIndex(UV_SEC)));
	            	uvEntitys.add(uvEntity);
	            }
			     cursor.close();
		        return uvEntitys;
		     }
	    }catch(SQLException e){}
	    return uvEntitys;
	}

	/**
	 * Same as the three-argument getUVData but passes limt as the LIMIT clause, so with isOderBy
	 * true and limt 1 only the row with the greatest UV_DATE is returned.
	 */
	public List<UvEntity> getUVData(String qKey, int qValue, boolean isOderBy,int limt) {
		List<UvEntity> uvEntitys = new ArrayList<UvEntity>();
	    UvEntity uvEntity ;
	    String sqlOderBy = null;
	    Cursor cursor = null;
	    if (isOderBy){
	        sqlOderBy = UV_DATE + " desc";
	    } else {
            sqlOderBy = UV_DATE + " asc ";
		}
	    try{
		     db = dbUtis.getWritableDatabase();
			 if (qKey != null){
				 cursor = db.query(UV_NAME, null, qKey + " = ?",  new String[] { String.valueOf(qValue) }, null, null, sqlOderBy, String.valueOf(limt));
			 }else{
				 cursor = db.query(UV_NAME, null, null, null, null, null, sqlOderBy, String.valueOf(limt));
			 }
			 if (null != cursor) {
			     while (cursor.moveToNext()) {
		            uvEntity = new UvEntity();
		            uvEntity.setDate(cursor.getLong(cursor.getColumnIndex(UV_DATE)));
		            uvEntity.setValue(cursor.getInt(cursor.getColumnIndex(UV_VALUE)));
                    uvEntity.setYear(cursor.getInt(cursor.getColumnIndex(UV_YEAR)));
		            uvEntity.setMonth(cursor.getInt(cursor.getColumnIndex(UV_MONTH)));
		            uvEntity.setDay(cursor.getInt(cursor.getColumnIndex(UV_DAY)));
			        uvEntity.setHour(cursor.getInt(cursor.getColumnIndex(UV_HOUR)));
		            uvEntity.setMin(cursor.getInt(cursor.getColumnIndex(UV_MIN)));
			        uvEntity.setSec(cursor.getInt(cursor.getColumnIndex(UV_SEC)));
	            	uvEntitys.add(uvEntity);
	            }
			     cursor.close();
		        return uvEntitys;
		     }
	    }catch(SQLException e){}
	    return uvEntitys;
	}

	/** 批量插入数据 */
	public boolean insertByList(List<WatchBean> warchBeans,String bluetoothAddre){
		boolean result = false;
		try{
			
			// Read before the transaction starts; getMaxSportDate closes the database in its
			// finally block, which is why a writable database is opened again on the next line.
			Date maxSportDate = getMaxSportDate(bluetoothAddre);
			
			db = dbUtis.getWritableDatabase();
			db.beginTransaction();
			long queryedId = -1L;
		    for (WatchBean  beans : warchBeans) {
			    // A row is inserted only when its time, in the whole seconds DATE_TIME keeps, is
			    // later than the newest stored time for this device, so a row at exactly that time
			    // is not inserted again; when nothing is stored yet, every row is inserted.
			    if( maxSportDate == null || maxSportDate.getTime() / 1000 < beans.getDateTime().getTime() / 1000){
			    	queryedId = insertWatch(db, beans,bluetoothAddre);
		    			// A failed insert stops the loop with queryedId at -1, so the check below
		    			// skips setTransactionSuccessful and every row already inserted in this
		    			// batch is rolled back.
		    			if (queryedId == -1) break;
			    }
		    }
		    // The transaction is committed only when the last insert returned a row id; if no bean
		    // passed the date filter, queryedId stays -1 and the empty transaction is rolled back.
		    if(queryedId != -1){
		    	L.i("SportsDBUtils setTransactionSuccessful");
		    	db.setTransactionSuccessful();
		    }
		    // The return value reports whether rows were committed.
		    db.endTransaction();
			// Only an exception thrown inside the try reaches this catch, which closes the
			// database and leaves result false.
			result = queryedId != -1;
		}catch(Exception e){
			this.close();
		}
		return result;
	}
	/** 批量插入数据 */
	public boolean insertByDay(List<WatchBean> warchBeans,String bluetoothAddre){
		// Performs the same steps as insertByList: filter by the newest stored time for the
		// device, insert the rest in one transaction, and commit only when the last insert
		// returned a row id.
		boolean result = false;
		try{
			
			// Each batch compares against one maximum read before any insert, so the filter does
			// not see rows added by this same batch.
			Date maxSportDate = getMaxSportDate(bluetoothAddre);
			
			db = dbUtis.getWritableDatabase();
			db.beginTransaction();
			long queryedId = -1L;
		    for (WatchBean  beans : warchBeans) {
			    // Same date filter as insertByList: beans not later than the newest stored time
			    // for this device are skipped.
			    if( maxSportDate == null || maxSportDate.getTime() / 1000 < beans.getDateTime().getTime() / 1000){
			    	queryedId = insertWatch(db, beans,bluetoothAddre);
			    	if (queryedId == -1) break;
			    }
		    }
		    if(queryedId != -1){
		    	L.i("SportsDBUtils setTransactionSuccessful");
		    	db.setTransactionSuccessful();
		    }
		    db.endTransaction();
			result = queryedId != -1;
		}catch(Exception e){
			this.close();
		}
		return result;
	}

	/**
	 * Returns the newest DATE_TIME stored for the given device, or null when the device has no
	 * rows or the stored text cannot be parsed. The query orders descending with limit 1, so the
	 * loop runs at most once. It closes the database before returning, so callers must reopen it.
	 */
	private Date getMaxSportDate(String bluetoothAddress) {
		Date maxSportDate = null;
		db = dbUtis.getReadableDatabase();
		// The device address is matched against the UUID column of the WATCH_NAME table, which is
		// the column insertWatch fills from its uuid argument.
		String select = " select "+ DATE_TIME+"  from "+ WATCH_NAME +" where "+ UUID +" = ?  order by "+ DATE_TIME
				+" desc limit 1";
		// String.valueOf turns a null address into the text "null", so a null address matches rows
		// whose UUID is that text rather than rows with a NULL UUID.
		Cursor cursor = db.rawQuery(select, new String[]{String.valueOf(bluetoothAddress)});
		try {
			while (cursor.moveToNext()) {
				String dateTime = cursor.getString(cursor.getColumnIndex(DATE_TIME));
				maxSportDate = SimpleDateUtils.getDateTimeByString(dateTime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} finally{
			if (null != cursor){
				cursor.close();
		    }
			this.close();
		}
		return maxSportDate;
	}
	/** 更新计步设置 */
	public int toUpdateSportTarget(int sleepTarget,int stepTarget,Date date,String bluetoothAddress){
		int k = -1;
		try{
			db = dbUtis.getReadableDatabase();
			ContentValues cv = new ContentValues(2);
			cv.put(STEP_TARGET, stepTarget);
			cv.put(SLEEP_TARGET, sleepTarget);
			String wh = "date("+DATE_TIME+") = date(?) and " + UUID + " = ?";
			k = db.update(WATCH_NAME, cv, wh, new String[]{SimpleDateUtils.getDateTimeString(date), String.valueOf(bluetoothAddress)});
		}catch(Exception e){}
		finally{
			this.close();
		}
		return k;
	}
	/**更新状态 将 STATE 为 0 的数据改为 1 */
	public int toUpdateState(String bluetoothAddress){
		int k = -1;
		try{
			db = dbUtis.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(STATE, 1);
			String wh = STATE +" = 0 and "+ UUID +" = ?";
			k = db.update(WATCH_NAME, cv, wh, new String[]{String.valueOf(bluetoothAddress)});
		}catch(Exception e){}
		finally{
			this.close();
		}
		return k;
	}
	/** 删除 STATE 为 0 的数据 */
	public int toDeleteState(String bluetoothAddress){
		int k = -1;
		try{
			db = dbUtis.getWritableDatabase();
			String wh = STATE+" = 0 and " + UUID + " = ?";
			k = db.delete(WATCH_NAME, wh, new String[]{String.valueOf(bluetoothAddress)});
		}catch(Exception e){}
		finally{
			this.close();
		}
		return k;
	}
	/** 清空该设备的全部数据 */
	public int toClearAllData(String bluetoothAddress){
		int k = -1;
		try{
			db = dbUtis.getWritableDatabase();
			String where = UUID +" = ?";
			k = db.delete(WATCH_NAME, where, new String[]{String.valueOf(bluetoothAddress)});
		}catch(Exception e){}
		finally{
			this.close();
		}
		return k;
	}

	/** 查询每日的数据 */
	public List<WatchBean> queryByDay(int pageItem,int pageSize){
		List<WatchBean> watches = new LinkedList<WatchBean>();
		Date date = null;
		Cursor cursor = null;
		try {
			db = dbUtis.getReadableDatabase();
			String exSql = "select " + SportsDBUtils.SPORTS_DATE_TIME+ ","+ STEP_TARGET +" ,"+ "date("+SportsDBUtils.SPORTS_DATE_TIME+")"+" as dat " +  
			        " ,sum(" + SportsDBUtils.SPORTS_STEP+") , count(" + SportsDBUtils.SPORTS_STEP+") from "+SportsDBUtils.SPORTS_NAME + " group by dat order by dat asc limit "+pageSize + " offset " + pageItem+";";

			cursor = db.rawQuery(exSql, null);
			while (cursor.moveToNext()) {
				String dateTime = cursor.getString(cursor.getColumnIndex(SportsDBUtils.SPORTS_DATE_TIME));
				date = SimpleDateUtils.getDateTimeByString(dateTime);
				int stepTarget = cursor.getInt(cursor.getColumnIndex(STEP_TARGET));
				// Columns 3 and 4 are the sum and the count from the select list, read by position
				// because they have no alias.
				int stepCount = cursor.getInt(3);
				int rowCount = cursor.getInt(4);
				WatchBean watchBean = new WatchBean(date, stepCount, stepTarget);
				// The row count of the day times 5 becomes the time count; for example 12 rows in
				// a day give 60.
				watchBean.setTimeCount(rowCount * 5);
				watches.add(watchBean);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return watches;
	}
	
	/**
	 * Uses only the bean's date and delegates to the Date overload.
	 */
	public  List<WatchBean> queryOneDay(WatchBean watchBean,String bluetoothAdress){
		return this.queryOneDay(watchBean.getDateTime(), bluetoothAdress);
	}

	/**
	 * Returns the device's WATCH_NAME rows for the calendar day of the given date, in ascending
	 * time order. The result is empty when nothing matches or any exception occurs, and the
	 * database is closed before returning.
	 */
	public List<WatchBean> queryOneDay(Date date,String bluetoothAdress) {
		List<WatchBean> watches = new LinkedList<WatchBean>();
		WatchBean watchBean = null;
		Cursor cursor = null;
		try {
			db = dbUtis.getReadableDatabase();
			// The "dat" alias computed in the select list is used in the WHERE clause, which
			// SQLite accepts, comparing day strings rather than full timestamps.
			String exSql = " select * , "+ "date("+ DATE_TIME+")"+" as dat  from "+ WATCH_NAME +" where dat = date(?) and "+UUID+" = ?  order by "+ DATE_TIME
			+" asc ;";
			cursor = db.rawQuery(exSql, new String[]{SimpleDateUtils.getDateTimeString(date), String.valueOf(bluetoothAdress)});
			while (cursor != null && cursor.moveToNext()) {
				String dateTime = cursor.getString(cursor.getColumnIndex(DATE_TIME));
				date = SimpleDateUtils.getDateTimeByString(dateTime);
				
				int watchStep = cursor.getInt(cursor.getColumnIndex(STEPS));
				int sleepData = cursor.getInt(cursor.getColumnIndex(SLEEP_DATA));
				int sitTarget = cursor.getInt(cursor.getColumnIndex(SIT_TARGET));
				int sleepTarget = cursor.getInt(cursor.getColumnIndex(SLEEP_TARGET));
				int stepTarget = cursor.getInt(cursor.getColumnIndex(STEP_TARGET));
				int dataType = cursor.getInt(cursor.getColumnIndex(DATA_TYPE));
				watchBean = new WatchBean(date,watchStep,sleepData,sitTarget,sleepTarget,stepTarget,dataType);
				
				watches.add(watchBean);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return watches;
	}

	/**
	 * Totals SPORTS_STEP per day for the year and month of the bean's date, across every device.
	 * Each day becomes one bean whose date comes from one row of that day and whose step sum fills
	 * several constructor arguments.
	 */
	public List<WatchBean> queryOneMonth(WatchBean watchBean) {
		List<WatchBean> watches = new LinkedList<WatchBean>();
		Date date = null;
		try {
			db = dbUtis.getReadableDatabase();
			String exSql = "select " + SportsDBUtils.SPORTS_DATE_TIME+",sum("+SportsDBUtils.SPORTS_STEP+")"
			+",strftime('%Y-%m-%d',"+SportsDBUtils.SPORTS_DATE_TIME+") as ymd"
			+",strftime('%Y-%m',"+SportsDBUtils.SPORTS_DATE_TIME+") as ym"
			+" from "+SportsDBUtils.SPORTS_NAME +" where ym='"+ SimpleDateUtils.getYMString(watchBean.getDateTime()) +"' group by ymd order by ymd asc;";
			Cursor cursor = db.rawQuery(exSql, null);
			while (cursor.moveToNext()) {
				String dateTime = cursor.getString(0);
				date = SimpleDateUtils.getDateTimeByString(dateTime);
				int sumStep = cursor.getInt(1);
				WatchBean watchBeans = new WatchBean(date, sumStep, 0, sumStep, sumStep, sumStep, sumStep);
				watches.add(watchBeans);
			}
			// When parsing or the query throws, this line is skipped and the cursor is left open;
			// the finally block closes only the database.
			cursor.close();
		} catch (Exception e) {
		} finally {
			this.close();
		}
		return watches;
	}

	/**
	 * Totals SPORTS_STEP per month for the year of the bean's date, across every device, one bean
	 * per month in ascending order, built from a date taken from one row of that month and the
	 * sum.
	 */
	public List<WatchBean> queryOneYear(WatchBean watchBean) {
		List<WatchBean> watches = new LinkedList<WatchBean>();
		Date date = null;
		try {
			db = dbUtis.getReadableDatabase();
			String exSql = "select " + SportsDBUtils.SPORTS_DATE_TIME+",sum("+SportsDBUtils.SPORTS_STEP+")"
			+",strftime('%Y-%m',"+SportsDBUtils.SPORTS_DATE_TIME+") as ym"
			+",strftime('%Y',"+SportsDBUtils.SPORTS_DATE_TIME+") as y"
			+" from "+SportsDBUtils.SPORTS_NAME +" where y='"+ SimpleDateUtils.getYString(watchBean.getDateTime()) +"' group by ym order by ym asc;";
			Cursor cursor = db.rawQuery(exSql, null);
			while (cursor.moveToNext()) {
				String dateTime = cursor.getString(0);
				date = SimpleDateUtils.getDateTimeByString(dateTime);
				int sumStep = cursor.getInt(1);
				WatchBean watchBeans = new WatchBean(date, sumStep, 0);
				watches.add(watchBeans);
			}
			cursor.close();
		} catch (Exception e) {
		} finally {
			this.close();
		}
		return watches;
	}


	/**
	 * Closes the database currently held in db, if any; because each method reassigns db, this
	 * closes only the most recently opened handle.
	 */
	public void close(){
		if(null != db){
			db.close();
		}
	}
}
