/*
 * Checks the SQLStoreHelper queue round trip. Saved events load once with retry count 0 and a
 * stored date, and replaceAllData writes them back with their retry count, date and params
 * unchanged.
 */
package jp.lanmenex.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLStoreHelperTest {

	@Test
	public void queuedEventsComeOutOnceAndCanBeWrittenBack() throws Exception {
		SQLStoreHelper helper = new SQLStoreHelper(RuntimeEnvironment.getApplication());
		helper.saveParam(Map.of("page", "top"));
		// A null params map is stored and comes back as an empty map.
		helper.saveParam(null);

		List<TrackingData> rows = helper.loadDataFromDB();
		assertEquals(2, rows.size());
		assertEquals(Map.of("page", "top"), rows.get(0).getParams());
		assertEquals(Map.of(), rows.get(1).getParams());
		for (TrackingData row : rows) {
			assertEquals(0, row.getRetryCount());
			// The date must be four digits, then two-digit month, day, hours, minutes and seconds.
			assertTrue(row.getDate(), row.getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
		// Loading removes the rows, so a second load finds none.
		assertEquals(0, helper.loadDataFromDB().size());

		rows.get(0).setRetryCount(4);
		// The table is empty at this point, so loading again returns exactly these two rows.
		helper.replaceAllData(rows);
		List<TrackingData> back = helper.loadDataFromDB();
		assertEquals(2, back.size());
		assertEquals(4, back.get(0).getRetryCount());
		assertEquals(rows.get(0).getDate(), back.get(0).getDate());
		assertEquals(Map.of("page", "top"), back.get(0).getParams());
	}
}
