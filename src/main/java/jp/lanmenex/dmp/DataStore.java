package jp.lanmenex.dmp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The in-memory side of the SQLite queue. Items taken out of the table stay here until
 * updateDataInDB writes them back, so an item that a failed send left behind goes out next time.
 */
class DataStore {

	private static final String TAG =
			DataStore.class.getSimpleName();

	private final SQLStoreHelper sqlStoreHelper;
	private final List<TrackingData> trackingDatas = new ArrayList<TrackingData>();

	protected DataStore(SQLStoreHelper sqlStoreHelper) {
		this.sqlStoreHelper = sqlStoreHelper;
	}

	/**
	 * Moves the stored rows into this store and returns every item it holds, in a copy that
	 * delete does not shorten.
	 */
	protected List<TrackingData> getDatas() {
		try {
			trackingDatas.addAll(sqlStoreHelper.loadDataFromDB());
		} catch (JSONException e) {
			LogUtil.d(TAG, "cannot load data from DB: " + e);
		}
		return new ArrayList<TrackingData>(trackingDatas);
	}

	protected void delete(TrackingData trackingData) {
		trackingDatas.remove(trackingData);
	}

	protected void increment(TrackingData trackingData) {
		trackingData.setRetryCount(trackingData.getRetryCount() + 1);
	}

	protected void updateDataInDB() {
		sqlStoreHelper.replaceAllData(trackingDatas);
		trackingDatas.clear();
	}
}
