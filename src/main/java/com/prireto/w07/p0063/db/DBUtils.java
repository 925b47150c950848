/*
 * Opens the app's SQLite database named DB_NAME at DB_VERSION through SQLiteOpenHelper, creating
 * its tables on the first open and migrating older versions in onUpgrade. Every constructor ends
 * in a super call and then creates SportsDBUtils with this helper, and close goes to that object
 * rather than to the superclass.
 */
package com.prireto.w07.p0063.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallerix.w05.utils.L;

public class DBUtils extends SQLiteOpenHelper {
	
	public static final String DB_NAME = "FAMAR_NAME";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; it also picks the
	 * branch in createTable.
	 */
	public static final int DB_VERSION = 4;
	
	public SportsDBUtils sportsDBUtils;
	
	public DBUtils(Context context) {
		this(context , DB_VERSION);
	}
	
	public DBUtils(Context context, int dbVersion) {
		this(context, DB_NAME , dbVersion);
	}
	
	public DBUtils(Context context, String dbName , int dbVersion) {
		this(context, dbName, null , dbVersion);
	}
	
	public DBUtils(Context context, String dbName , SQLiteDatabase.CursorFactory factory , int dbVersion) {
		super(context, dbName, factory , dbVersion);
		sportsDBUtils = new SportsDBUtils(this);
	}
    
	public DBUtils(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion , DatabaseErrorHandler errorHandler) {
        super(context, dbName, factory, dbVersion, errorHandler);
        sportsDBUtils = new SportsDBUtils(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
	}
    
    public void createTable(SQLiteDatabase db)
    {
    	String createSportsDBStr = "";
    	// DB_VERSION is 4, so the default branch runs; SPORTS_NAME gets the same layout for
    	// version 2, 3 and later.
    	switch (DB_VERSION) {
		case 1 :
			createSportsDBStr = " create table if not exists WATCH_NAME (DATE_TIME DATETIME  ,STEPS int ,STATE int ,STEP_TARGET int ,DATA_TYPE int, SLEEP_DATA int ,SIT_TARGET int ,SLEEP_TARGET int )";
			break;
		case 2 : 			
		case 3 : 
			createSportsDBStr = " create table if not exists SPORTS_NAME (SPORTS_DATE_TIME DATETIME  ,SPORTS_STEP int ,STEP_TARGET int ,DATA_TYPE int, BLUETOOTH_ADDRESS varchar(30) )";
			break;						
		default :			
			createSportsDBStr = " create table if not exists SPORTS_NAME (SPORTS_DATE_TIME DATETIME  ,SPORTS_STEP int ,STEP_TARGET int ,DATA_TYPE int, BLUETOOTH_ADDRESS varchar(30) )";
			break;
		}
    	
        db.execSQL(createSportsDBStr);
        
        // On a new database WATCH_NAME already has the UUID column, which onUpgrade adds only to
        // version-1 databases. Under version 1 the earlier statement creates WATCH_NAME first, and
        // "if not exists" makes this one do nothing.
        createSportsDBStr = " create table if not exists WATCH_NAME (DATE_TIME DATETIME  ,STEPS int ,STATE int ,STEP_TARGET int ,DATA_TYPE int, SLEEP_DATA int ,SIT_TARGET int ,SLEEP_TARGET int ,UUID varchar(30) )";
        db.execSQL(createSportsDBStr);
        
        // UV_NAME and UUID_NAME are created without "if not exists", so running createTable on a
        // database that already has them throws SQLiteException.
        db.execSQL("create table UV_NAME(UV_DATE DATETIME ,UV_VALUE int ,UV_YEAR int ,UV_MONTH int ,UV_DAY int ,UV_HOUR int ,UV_MIN int ,UV_SEC int )");
 
        
        db.execSQL("create table UUID_NAME(id integer PRIMARY KEY autoincrement ,UUID_ID varchar(30) )");
	}
    
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Each step runs when the upgrade crosses its version, so going from 1 to 4 adds the UUID
    	// column, UV_NAME and UUID_NAME in turn.
    	if (oldVersion < 2 && newVersion >= 2) {
    		db.execSQL("alter table WATCH_NAME add UUID varchar(30) ;");   		
    	}
    	L.i("DBUtils 11111111 onUpgrade");
    	if (oldVersion < 3 && newVersion >= 3)
    	{
    		db.execSQL("create table UV_NAME(UV_DATE DATETIME ,UV_VALUE int ,UV_YEAR int ,UV_MONTH int ,UV_DAY int ,UV_HOUR int ,UV_MIN int ,UV_SEC int )");	
    	}
    	// Tests for exactly 4 rather than for crossing 4, so an upgrade whose target is any other
    	// version does not create UUID_NAME.
    	if (newVersion == 4)
    	{
   			db.execSQL("create table UUID_NAME(id integer PRIMARY KEY autoincrement ,UUID_ID varchar(30) )");
    	}
    }

	@Override
	public void close() {
		sportsDBUtils.close() ;
	}	
}
