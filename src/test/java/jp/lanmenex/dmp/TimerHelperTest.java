/*
 * Checks the shared TimerHelper: a task runs again at each period until off is called, and a
 * period of 0 keeps on from starting it.
 */
package jp.lanmenex.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerHelperTest {

	private final TimerHelper timer = TimerHelper.getInstance();

	@After
	public void leaveItOff() {
		timer.off();
	}

	@Test
	public void runsTheTaskEachPeriodUntilOff() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		CountDownLatch threeRuns = new CountDownLatch(3);
		timer.setTimeTask(() -> {
			runs.incrementAndGet();
			threeRuns.countDown();
		});
		timer.setPeriod(20);
		timer.on();
		assertTrue(timer.isOn());
		assertTrue(threeRuns.await(5, TimeUnit.SECONDS));

		timer.off();
		assertFalse(timer.isOn());
		// The first sleep lets a run that is already under way finish. The next 100 ms, which is
		// five periods of 20 ms, must add no runs.
		Thread.sleep(50);
		int afterOff = runs.get();
		Thread.sleep(100);
		assertEquals(afterOff, runs.get());
	}

	@Test
	public void periodOfZeroDoesNotStart() {
		timer.setTimeTask(() -> { });
		timer.setPeriod(0);
		// With a period of 0, on leaves the timer off.
		timer.on();
		assertFalse(timer.isOn());
	}
}
