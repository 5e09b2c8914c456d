/*
 * Checks the requests NetworkConnection builds and how it reads replies, against an in-process
 * HttpServer on a loopback port that LoopbackConnection routes to. Each test queues events through
 * SQLStoreHelper or sets the reply's status and body. It then calls the connection and checks the
 * recorded requests, the values returned and what is left in the database. The handler runs on the
 * server's thread and reads fields that the test thread writes, which is why those fields are
 * volatile or concurrent collections.
 */
package jp.lanmenex.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionTest {

	private HttpServer server;
	/** Path and raw query of every request the server got, in order. */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/** A request whose query holds a key here gets its status; 0 drops the connection. */
	private final Map<String, Integer> statusByQueryPart = new ConcurrentHashMap<>();
	/**
	 * Status and body apply to every request unless a statusByQueryPart key matches.
	 */
	private volatile int status = 200;
	private volatile String body = "{}";

	private SQLStoreHelper helper;
	private NetworkConnection connection;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, which setUp reads back from getAddress for
		// the connection.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The raw query keeps percent-encoding, so assertions compare encoded text such as
			// a%3D1%26b%3D2, and a request with no query is recorded with "?null".
			String request = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
			requests.add(request);
			int code = status;
			// Every key is checked, so when several match, the one visited last wins, and
			// ConcurrentHashMap iterates in no fixed order.
			for (Map.Entry<String, Integer> entry : statusByQueryPart.entrySet()) {
				if (request.contains(entry.getKey())) {
					code = entry.getValue();
				}
			}
			if (code == 0) {
				// Throwing here sends no response, so the client's request fails, and send then
				// throws an IOException.
				throw new IOException("connection dropped");
			}
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();

		helper = new SQLStoreHelper(RuntimeEnvironment.getApplication());
		// Every test gets a new server and port, and a helper on the Robolectric application
		// context.
		connection = new LoopbackConnection(new DataStore(helper), server.getAddress().getPort());
		connection.setParameters("adv-1", "app-1", "user-1", "35", "Pixel", "1.0", "2.0");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void setParametersBuildsTheSyncUrl() {
		// The sync URL keeps the library's https host, because LoopbackConnection changes only the
		// route its requests take.
		assertEquals("https://sync.analytics.example/sync?type=mobile_app&dmp_app_id=app-1&version=2.0&dpid=adv-1",
				connection.syncUrl);
	}

	@Test
	public void flushDeletesDeliveredEventsAndRetriesRefusedOnes() throws Exception {
		helper.saveParam(Map.of("a", "1", "b", "2"));
		helper.saveParam(Map.of("refuse", "me"));
		// Only the second event's query contains "refuse", so only that event gets a 500.
		statusByQueryPart.put("refuse", 500);

		connection.send();

		// One request goes out per queued event, and the first one carries its entries joined and
		// encoded in params, followed by a time.
		assertEquals(2, requests.size());
		String first = requests.get(0);
		assertTrue(first, first.startsWith("/user-1/cnt?id=user-1&dpid=adv-1&dmp_app_id=app-1&params=a%3D1%26b%3D2"
				+ "&os=Android35&device=Pixel&sdk_ver=1.0&time="));

		requests.clear();
		// Only the refused event is sent again. Its retry count goes from 0 to 1 on the first send
		// and to 2 on this one.
		connection.send();
		assertEquals(1, requests.size());
		// Loading takes the rows out of the table, so this check also leaves the table empty.
		List<TrackingData> left = helper.loadDataFromDB();
		assertEquals(1, left.size());
		assertEquals(Map.of("refuse", "me"), left.get(0).getParams());
		assertEquals(2, left.get(0).getRetryCount());
	}

	@Test
	public void flushThatThrowsLosesNoEventAndSendsNoneTwice() throws Exception {
		helper.saveParam(Map.of("n", "first"));
		helper.saveParam(Map.of("n", "second"));
		// Only the "second" request is dropped, so the flush throws after "first" has been
		// delivered.
		statusByQueryPart.put("second", 0);
		try {
			connection.send();
			fail("a dropped connection should stop the flush");
		} catch (IOException expected) {
		}
		assertEquals(1, requests.stream().filter(r -> r.contains("first")).count());

		requests.clear();
		statusByQueryPart.clear();
		// With drops cleared, a send that goes out only for "second" shows that "first" was
		// neither lost nor sent again, and that "second" stayed queued.
		connection.send();

		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).contains("second"));
		assertEquals(0, helper.loadDataFromDB().size());
	}

	@Test
	public void sendNowPutsEachEntryInItsOwnParameter() throws Exception {
		Map<String, String> event = new LinkedHashMap<>();
		event.put("a", "1");
		event.put("b", "2");
		connection.send(event);

		// The LinkedHashMap fixes the order a, b. Entries follow sdk_ver as separate parameters,
		// with no params value and no time.
		assertEquals(List.of("/user-1/cnt?id=user-1&dpid=adv-1&dmp_app_id=app-1&os=Android35&device=Pixel&sdk_ver=1.0&a=1&b=2"),
				requests);
	}

	@Test
	public void appReviewIsFalseOnlyForZero() throws Exception {
		body = "{\"is_review\":\"0\"}";
		assertFalse(connection.isAppReview());
		assertEquals("/appreview?dmp_app_id=app-1&version=2.0", requests.get(0));

		body = "{\"is_review\":\"1\"}";
		assertTrue(connection.isAppReview());

		body = "{\"is_review\":\"0\"}";
		// A 404 still gives true even though the body says "0", so isAppReview gives false only
		// for a successful reply holding "0".
		status = 404;
		assertTrue(connection.isAppReview());
	}

	@Test
	public void syncUserAudienceIdReadsIsSyncable() throws Exception {
		body = "{\"is_syncable\":1}";
		assertTrue(connection.syncUserAudienceID("ua-9"));
		assertEquals("/mobileapp/?id=user-1&dmp_app_id=app-1&dpid=adv-1&uaid=ua-9", requests.get(0));

		body = "{\"is_syncable\":0}";
		assertFalse(connection.syncUserAudienceID("ua-9"));
	}

	@Test
	public void audienceIdIsEmptyWhenTheServerRefuses() throws Exception {
		body = "{\"uid\":\"ua-9\"}";
		assertEquals("ua-9", connection.getAudienceID());
		assertEquals("/audienceid?user_id=user-1&dmp_app_id=app-1&dpid=adv-1", requests.get(0));

		// A refused request gives an empty string, not null and not an exception.
		status = 404;
		assertEquals("", connection.getAudienceID());
	}

	@Test
	public void iBeaconsAreTheListedUuids() throws Exception {
		body = "{\"uuids\":[\"uuid-1\",\"uuid-2\"]}";
		assertEquals(Set.of("uuid-1", "uuid-2"), connection.getIBeacons());
		assertEquals("/ibeacon?user_id=user-1&dmp_app_id=app-1", requests.get(0));
	}

	@Test
	public void segmentsAreParsed() throws Exception {
		// Segments come back in the order of the JSON array, each with its id and epoch.
		body = "{\"segments\":[{\"segment_id\":7,\"epoch\":1700000000},{\"segment_id\":8,\"epoch\":1700000100}]}";
		List<Segment> segments = connection.getSegments();
		assertEquals("/segment?user_id=user-1&dmp_app_id=app-1&dpid=adv-1", requests.get(0));
		assertEquals(2, segments.size());
		assertEquals(7, segments.get(0).getSegmentID());
		assertEquals(1700000000, segments.get(0).getEpoch());
		assertEquals(8, segments.get(1).getSegmentID());
	}
}
