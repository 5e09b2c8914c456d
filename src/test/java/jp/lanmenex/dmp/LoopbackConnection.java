package jp.lanmenex.dmp;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The host's part for tests and the example: a NetworkConnection whose requests go to localhost
 * on the given port over plain http. URLs, paths and timeouts stay the library's own.
 */
class LoopbackConnection extends NetworkConnection {

	private final int port;

	LoopbackConnection(DataStore dataStore, int port) {
		super(dataStore);
		this.port = port;
	}

	@Override
	protected HttpClient createHttpClient() {
		DefaultHttpClient client = (DefaultHttpClient) super.createHttpClient();
		client.setRoutePlanner((target, request, context) -> new HttpRoute(new HttpHost("localhost", port, "http")));
		return client;
	}
}
