/*
 * Builds GET requests against several analytics endpoints and reads their replies. setParameters
 * must run first: it fills the identity fields and the base counting url that the request methods
 * read. Each request gets a new HttpClient from createHttpClient. Queued records come from the
 * DataStore passed in: send() posts each one, then either deletes it or counts a retry against it,
 * and finally asks the store to persist. The other methods query the server once each and turn a
 * 200 JSON reply into a boolean, string, set or segment list, falling back to a default on any
 * other status.
 */
package jp.lanmenex.dmp;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class NetworkConnection {
 
	private static final String TAG = 
			NetworkConnection.class.getSimpleName();
	
	// get the keys of DMP server
	protected String dpID;
	protected String applicationID;
	protected String userID;
	protected String OS;
	protected String device;
	/**
	 * Base counting address, with adID as a path segment; query strings built elsewhere are
	 * appended to it directly.
	 */
	protected String url;
	/**
	 * Sync address carrying type, app ID, version and dpid as an encoded query, built from the
	 * values passed to setParameters.
	 */
	protected String syncUrl;
	protected String sdk_ver;
	protected String appVersion;	// set application version from app
	
	/**
	 * Store of pending tracking records that send() works through.
	 */
	protected DataStore dataStore;
	
	protected NetworkConnection(DataStore dataStore) {

		this.dataStore = dataStore;
	}
		
	protected void setParameters(String androidAdvertisingID, String applicationID, String adID, String OS, String device, String sdk_ver, String appVersion) {
		
		dpID = androidAdvertisingID;
		this.applicationID = applicationID;
		userID = adID;
		// Prefixes the version with no separator, so "8.1" becomes "Android8.1".
		this.OS = "Android" + OS;
		this.device = device;
		this.sdk_ver = sdk_ver;
		this.appVersion = appVersion;
		
		// adID is concatenated without encoding, so its characters land in the path as given.
		url = "https://" + "count.analytics.example" + "/" + adID + "/cnt";
		
		// Setup sync url
		Uri.Builder syncBuilder = new Uri.Builder();
		
		// A Uri.Builder holding only query parameters renders as "?key=value&...", with each key
		// and value percent-encoded. That is why its string can be appended straight after a path.
		syncBuilder.appendQueryParameter("type", "mobile_app");
		syncBuilder.appendQueryParameter("dmp_app_id", applicationID);
		syncBuilder.appendQueryParameter("version", appVersion);
		syncBuilder.appendQueryParameter("dpid", dpID);
		
		syncUrl = "https://" + "sync.analytics.example" + "/sync" + syncBuilder.toString();

	}
	
	/**
	 * Returns a new client per call with a 3000 ms connect timeout and a 5000 ms read timeout.
	 */
	protected HttpClient createHttpClient() {
		
		HttpParams parameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(parameters, 3000);
		HttpConnectionParams.setSoTimeout(parameters, 5000);
		
		return new DefaultHttpClient(parameters);
	}
	
	/**
	 * Builds the full request address for one queued record. The record's map is first flattened
	 * into raw "k=v&k=v" text in map iteration order. That whole text becomes the single "params"
	 * value, so the builder encodes its '=' and '&': {a=1, b=2} becomes params=a%3D1%26b%3D2. A
	 * null or empty map leaves parameters null. time carries the record's stored date, not the
	 * current time.
	 */
	private String getParameter(Map<String, String> params, String time) {
		
		String parameters = null;
		if(params != null) {
					
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				if(parameters != null) {
					parameters = parameters + "&" + entry.getKey() + "=" + entry.getValue();
				} else {
					parameters =  entry.getKey() + "=" + entry.getValue();
				}
			}
		}
		
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("id", userID);
		builder.appendQueryParameter("dpid", dpID);
		builder.appendQueryParameter("dmp_app_id", applicationID);
		builder.appendQueryParameter("params", parameters);
		builder.appendQueryParameter("os", OS);
		builder.appendQueryParameter("device", device);
		builder.appendQueryParameter("sdk_ver", sdk_ver);
		builder.appendQueryParameter("time", time);
		
		// Logged before the base url is prepended, so the log shows only the query part.
		String getUrl = builder.toString();
		
		LogUtil.debug(TAG, "url send to server " + getUrl);

		
		getUrl = url + getUrl;
		return getUrl;
	}
	
	
	/**
	 * Sends one queued record and returns true only for status 200. Any other status returns false
	 * so the caller can count a retry. An IOException is printed and rethrown.
	 */
	private boolean sendDataToServer(Map<String, String> params, String time) throws IOException {
		
		boolean isSuccess = false;

		HttpGet httpGet = new HttpGet(getParameter(params, time));
		HttpClient httpClient = createHttpClient();
		try {
			HttpResponse response = httpClient.execute(httpGet);
			
			LogUtil.debug(TAG, "Status Code: " + response.getStatusLine().getStatusCode());  // get status code
			
			// Reading the body here consumes the entity before the status is checked.
			LogUtil.debug(TAG, "response: " + EntityUtils.toString(response.getEntity()));  // response body
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			
			throw e;
		}
		return isSuccess;
	}
	
	/**
	 * Walks every record the store returns. A 200 removes the record through dataStore.delete; any
	 * other status passes it to dataStore.increment. An IOException from one request stops the
	 * loop and propagates, so updateDataInDB is skipped for that run.
	 */
	protected void send() throws IOException {
		
		List<TrackingData> trackingDatas = dataStore.getDatas();
		

		for(int i=0; i < trackingDatas.size(); i++) {
			TrackingData data = trackingDatas.get(i);
			if(sendDataToServer(data.getParams(), data.getDate())) {
				dataStore.delete(data);
			} else {
				dataStore.increment(data);
			}	
		}
		
		// Called once after the loop, so all deletions and increments are written together.
		dataStore.updateDataInDB();
	}
	
	/**
	 * Sends one event immediately without queuing. Unlike the queued path, each map entry becomes
	 * its own encoded query parameter and no time is sent. A non-200 status is only logged, and
	 * nothing is retried.
	 */
	protected void send(Map<String, String> params) throws IOException  {
		
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("id", userID);
		builder.appendQueryParameter("dpid", dpID);
		builder.appendQueryParameter("dmp_app_id", applicationID);
		builder.appendQueryParameter("os", OS);
		builder.appendQueryParameter("device", device);
		builder.appendQueryParameter("sdk_ver", sdk_ver);
					
		if(params != null) {	
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		
		String getUrl = builder.toString();
		LogUtil.debug(TAG, "url send to server " + getUrl);
		
		getUrl = url + getUrl;
		HttpGet httpGet = new HttpGet(getUrl);
		HttpClient httpClient = createHttpClient();
		HttpResponse response = httpClient.execute(httpGet);
		LogUtil.debug(TAG, "Status Code: " + response.getStatusLine().getStatusCode());  // get status code
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			LogUtil.debug(TAG, "has error in sending to server!!");
		}
		// Consumes the body and shuts down this request's connection manager, since the client is
		// not reused.
		EntityUtils.consume(response.getEntity());
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Asks whether this app version is under review. The result starts as true, so a non-200 reply
	 * leaves the answer true. Only an "is_review" value equal to "0" makes it false. A missing key
	 * or a malformed body throws.
	 */
	protected boolean isAppReview() throws Exception {
		
		// set default value to true
		boolean isAppReview = true;
		
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("dmp_app_id", applicationID);
		builder.appendQueryParameter("version", appVersion);

		String getUrl = "https://app.analytics.example" + "/appreview" + builder.toString();

		HttpGet httpGet = new HttpGet(getUrl);
		HttpClient httpClient = createHttpClient();
		HttpResponse response = httpClient.execute(httpGet);
		LogUtil.debug(TAG, "Status Code: " + response.getStatusLine().getStatusCode());  // get status code
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));

			if(json.getString("is_review").equals("0")) {
				LogUtil.debug(TAG, "is not in review state!!");
				isAppReview = false;
			}
			
		} else {
			LogUtil.debug(TAG, "has error in checking app review state!!");
		}
		
		return isAppReview;
	}
	
	/**
	 * Returns true only when a 200 reply has is_syncable equal to 1. Any other value or status
	 * gives false.
	 */
	protected boolean syncUserAudienceID(String uaid) throws Exception {
		
		boolean isSyncable = false;
		
		// Setup sync url
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("id", userID);
		builder.appendQueryParameter("dmp_app_id", applicationID);
		builder.appendQueryParameter("dpid", dpID);
		builder.appendQueryParameter("uaid", uaid);

		String getUrl = "https://idsync.analytics.example/mobileapp/" + builder.toString();
		LogUtil.debug(TAG, "url send to server " + getUrl);

		HttpGet httpGet = new HttpGet(getUrl);
		HttpClient httpClient = createHttpClient();
		HttpResponse response = httpClient.execute(httpGet);
		LogUtil.debug(TAG, "Status Code: " + response.getStatusLine().getStatusCode());  // get status code
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));

			if(json.getInt("is_syncable") == 1) {
				LogUtil.debug(TAG, "The uaid is syncable!!");
				isSyncable = true;
			} else {
				LogUtil.debug(TAG, "The uaid is not syncable!!");
			}
			
		} else {
			LogUtil.debug(TAG, "has error in sync user audience ID!!");
		}
		
		return isSyncable;
		
	}
	
	/**
	 * Returns the "uid" field from a 200 reply, or an empty string for any other status.
	 */
	protected String getAudienceID() throws Exception {
		
		String audienceID = "";
		
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("user_id", userID);
		builder.appendQueryParameter("dmp_app_id", applicationID);
		builder.appendQueryParameter("dpid", dpID);

		String getUrl = "https://app.analytics.example" + "/audienceid" + builder.toString();
		LogUtil.debug(TAG, "url send to server " + getUrl);
		
		HttpGet httpGet = new HttpGet(getUrl);
		HttpClient httpClient = createHttpClient();
		HttpResponse response = httpClient.execute(httpGet);
		LogUtil.debug(TAG, "Status Code: " + response.getStatusLine().getStatusCode());  // get status code
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));

			audienceID = json.getString("uid");
			LogUtil.debug(TAG, "The audienceID is " + audienceID);

			
		} else {
			LogUtil.debug(TAG, "has error in getting audience ID!!");
		}
		
		return audienceID;
		
	}
	
	/**
	 * Collects the "uuids" array into a set, so repeated entries appear once. Any non-200 status
	 * yields an empty set.
	 */
	protected HashSet<String> getIBeacons() throws Exception {
		
		HashSet<String> uuids = new HashSet<String>();
		
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("user_id", userID);
		builder.appendQueryParameter("dmp_app_id", applicationID);

		String getUrl = "https://app.analytics.example" + "/ibeacon" + builder.toString();
		LogUtil.debug(TAG, "url send to server " + getUrl);
		
		HttpGet httpGet = new HttpGet(getUrl);
		HttpClient httpClient = createHttpClient();
		HttpResponse response = httpClient.execute(httpGet);
		LogUtil.debug(TAG, "Status Code: " + response.getStatusLine().getStatusCode());  // get status code
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			JSONArray jsonArray = json.getJSONArray("uuids");
			
			for(int i = 0 ; i < jsonArray.length() ; i++) {
				uuids.add(jsonArray.getString(i));
			}
			
			LogUtil.debug(TAG, "The uuids is " + jsonArray.toString());
			
		} else {
			LogUtil.debug(TAG, "has error in get iBeacons!!");
		}
		
		return uuids;
		
	}
	
	/**
	 * Turns each object in the "segments" array into a Segment built from its integer segment_id
	 * and epoch, keeping server order. A non-200 status yields an empty list.
	 */
	protected List<Segment> getSegments() throws Exception {
		
		List<Segment> segments = new ArrayList<Segment>();
		
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("user_id", userID);
		builder.appendQueryParameter("dmp_app_id", applicationID);
		builder.appendQueryParameter("dpid", dpID);

		String getUrl = "https://app.analytics.example" + "/segment" + builder.toString();
		LogUtil.debug(TAG, "url send to server " + getUrl);
		
		HttpGet httpGet = new HttpGet(getUrl);
		HttpClient httpClient = createHttpClient();
		HttpResponse response = httpClient.execute(httpGet);
		LogUtil.debug(TAG, "Status Code: " + response.getStatusLine().getStatusCode());  // get status code
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			JSONArray jsonArray = json.getJSONArray("segments");
			
			for(int i = 0 ; i < jsonArray.length() ; i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				segments.add(new Segment(obj.getInt("segment_id"), obj.getInt("epoch")));
			}
			LogUtil.debug(TAG, "The segments is " + jsonArray.toString());
			
		} else {
			LogUtil.debug(TAG, "has error in get segments!!");
		}
		
		return segments;
		
	}
}
