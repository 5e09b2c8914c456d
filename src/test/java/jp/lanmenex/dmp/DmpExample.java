package jp.lanmenex.dmp;

import android.os.Build;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses the SDK as an app would, against the DMP servers' stand-in (stubs/DmpServer.java) on
 * -Ddmp.port. Robolectric is Android's host; the test command doesn't run this class.
 */
@RunWith(RobolectricTestRunner.class)
public class DmpExample {

	@Test
	public void run() throws Exception {
		SQLStoreHelper sqlStoreHelper = new SQLStoreHelper(RuntimeEnvironment.getApplication());
		// Each saveParam queues one row, and the timed flushes send those rows.
		sqlStoreHelper.saveParam(Map.of("category", "sports"));
		sqlStoreHelper.saveParam(Map.of("page", "top"));

		NetworkConnection connection = new LoopbackConnection(new DataStore(sqlStoreHelper), Integer.getInteger("dmp.port", 8089));
		connection.setParameters("adv-example", "app-example", "user-example",
				String.valueOf(Build.VERSION.SDK_INT), Build.MODEL, "1.0", "3.3");
		System.out.println("sync URL: " + connection.syncUrl);

		CountDownLatch flushes = new CountDownLatch(3);
		TimerHelper timer = TimerHelper.getInstance();
		// The task counts down even when send throws, because the catch only prints the error, so
		// three runs always free the latch.
		timer.setTimeTask(() -> {
			try {
				connection.send();
			} catch (IOException e) {
				e.printStackTrace();
			}
			flushes.countDown();
		});
		timer.setPeriod(500);
		timer.on();
		// The boolean from await is ignored, so the example goes on after at most 10 seconds even
		// if fewer than three flushes ran.
		flushes.await(10, TimeUnit.SECONDS);
		timer.off();

		// Unlike the queued rows, this map goes out in a request of its own at once, with each
		// entry as its own query parameter.
		connection.send(Map.of("event", "purchase"));

		System.out.println("in review: " + connection.isAppReview());
		System.out.println("user audience id synced: " + connection.syncUserAudienceID("ua-example"));
		System.out.println("audience id: " + connection.getAudienceID());
		System.out.println("iBeacons: " + connection.getIBeacons());
		System.out.println("segments: " + connection.getSegments());
	}
}
