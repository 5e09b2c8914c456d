/*
 * Holds one tracking event: its parameter map, a retry count and a date string. A new instance
 * starts with retry count 0 and the current time, formatted as "yyyy-MM-dd HH:mm:ss". Loading from
 * storage overwrites both through the setters. The map is held by reference, not copied.
 */
package jp.lanmenex.dmp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

class TrackingData {

	private Map<String, String> params;
	private int retryCount = 0;
	private String date;
	
	protected TrackingData(Map<String, String> params) {
		setParams(params) ;
		setRetryCount(0) ;
		setDate(getCurrentTime()) ;
	}

	protected int getRetryCount() {
		return retryCount;
	}

	protected void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	@Override
	public String toString() {
		return "TrackingData params: " + params + " RetryCount: " + retryCount + " time:" + date;
	}
	
	/**
	 * Same pattern as the storage helper's timestamp, so dates made here and there share one form.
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

	protected String getDate() {
		return date;
	}

	protected void setDate(String date) {
		this.date = date;
	}

	protected Map<String, String> getParams() {
		return params;
	}

	protected void setParams(Map<String, String> params) {
		this.params = params;
	}
	
}
