/*
 * Keeps queued tracking records in one SQLite table, one row per record, holding its retry count,
 * date text and params stored as JSON object text. saveParam appends a fresh row with retry count
 * 0. loadDataFromDB reads every row and then empties the table, and replaceAllData writes a whole
 * list back in one transaction. Rows therefore stay on disk only between a save or replace and the
 * next load.
 */
package jp.lanmenex.dmp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SQLStoreHelper extends SQLiteOpenHelper {

	private static final String TAG = 
			SQLStoreHelper.class.getSimpleName();
	private static final String DB_NAME = "fout_dmp_sdk_db";
	private static final String TABLE_NAME = "fout_dmp_sdk_table";
	private static final int DB_VERSION = 3;


	protected SQLStoreHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement, " +
				"tracking_retry_count integer," +
				"track_date text not null," +
				"track_params text not null" +
				");");
		
		
		LogUtil.d(TAG, "onCreat++");

	}

	/**
	 * Drops rather than migrates, so every stored row is lost on a version change.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	  db.execSQL("drop table " + TABLE_NAME);  
	  onCreate(db);               
	}


	private void insert(int retryCount, String date, String params) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("tracking_retry_count", retryCount);
		cv.put("track_date", date);
		cv.put("track_params", params);
		db.insert(TABLE_NAME, null, cv);
		db.close();
	}
	
	/**
	 * whereArgs is a single value wrapped into an array; passing null for both arguments removes
	 * every row.
	 */
	private synchronized void delete(String whereClause, String whereArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] args = null;
		if (whereArgs != null) {
			args = new String[]{whereArgs};
		}
		db.delete(TABLE_NAME, whereClause, args);
		db.close();
	}
	
	/**
	 * A null map is stored as "{}" because the column is declared not null.
	 */
	private String mapToJsonString (Map<String, String> data) {
		
		if (data == null) {
			return "{}";
		} else {

			return new JSONObject(data).toString();
			
		}
	}

	/**
	 * Each value is read back through getString, so values come back as strings. A null input
	 * returns null rather than an empty map.
	 */
	private Map<String, String> jsonStringToMap(String jsonString) throws JSONException{
        if (jsonString == null) return null;
        JSONObject json = new JSONObject(jsonString);
        Iterator<String> keys = json.keys();
        Map<String, String> params = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            String val = json.getString(key);
            params.put(key, val);
        }
        return params;
    }
	
	/**
	 * Replaces the table contents with the given list. The delete and the inserts share one
	 * transaction. If any step throws, the exception is printed and the transaction is never
	 * marked successful, so endTransaction rolls back and the earlier rows stay in place.
	 */
	protected void replaceAllData (List<TrackingData> trackingDatas) {
		// delete all data 
		// do a transaction for load into the database
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE_NAME, null, null);
			for (int i=0; i < trackingDatas.size(); i++) {
				ContentValues cv = new ContentValues();
				TrackingData trackingData = trackingDatas.get(i);
				cv.put("tracking_retry_count", trackingData.getRetryCount());
				cv.put("track_date", trackingData.getDate());
				cv.put("track_params", mapToJsonString(trackingData.getParams()));
				db.insert(TABLE_NAME, null, cv);
			}
			
			db.setTransactionSuccessful();		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db.isOpen()) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	protected void saveParam(Map<String, String> param) {
		String date = getCurrentTime();
		int retryCount = 0;
		String params = mapToJsonString(param);
		insert(retryCount, date, params);
	}
	
	/**
	 * Reads all rows into TrackingData objects and then deletes every row, so the caller holds the
	 * only copy. A row whose params fail to parse throws JSONException after the cursor and
	 * database are closed. In that case the delete is skipped and the table is left untouched.
	 */
	protected List<TrackingData> loadDataFromDB() throws JSONException {
		
		SQLiteDatabase db = this.getWritableDatabase();
		Map<String, String> params = null;
		List<TrackingData> trackingDatas = new ArrayList<TrackingData>();

		String date = null;
		int retryCount = -1;
		TrackingData trackingData = null;
		
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					date = cursor.getString(cursor.getColumnIndex("track_date"));
					retryCount = cursor.getInt(cursor.getColumnIndex("tracking_retry_count"));
					params = jsonStringToMap(cursor.getString(cursor.getColumnIndex("track_params")));
					// The constructor stamps the current time, so the stored date is set
					// afterwards to overwrite it.
					trackingData = new TrackingData(new HashMap<String,String>());
					trackingData.setDate(date);
					trackingData.setRetryCount(retryCount);
					trackingData.setParams(params);
					trackingDatas.add(trackingData);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		
		delete(null, null);
		
		return trackingDatas;
	}
	
	/**
	 * Formats the current moment as "yyyy-MM-dd HH:mm:ss", the same pattern TrackingData uses.
	 */
	private String getCurrentTime() {
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
		Date date = new Date();

		String dateString = df.format(date);
		
		if(!dateString.substring(dateString.length() - 3, dateString.length() - 2).equals(":")) {
			dateString = dateString.substring(0, dateString.length() - 2) + ":" + dateString.substring(dateString.length() - 2);
		}
		
		return dateString;
	}
}
