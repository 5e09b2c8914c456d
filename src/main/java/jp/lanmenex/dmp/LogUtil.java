package jp.lanmenex.dmp;

import android.util.Log;

/**
 * Debug logging of the SDK, written to android.util.Log under the caller's tag.
 */
class LogUtil {

	protected static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	protected static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
