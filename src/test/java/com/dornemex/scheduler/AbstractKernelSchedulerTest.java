/*
 * Tests AbstractKernelScheduler through ScriptedKernel, which plays back a fixed list of results.
 * For each pass it records the previous result handed in and the interval in force at that moment.
 * The cases cover how results chain from pass to pass, the idle sleep after a null result, a zero
 * interval, turning idle sleep off and a plan with no period. Status logging and polling come from
 * AbstractSchedulerTest.
 */
package com.dornemex.scheduler;

import static com.dornemex.scheduler.AbstractSchedulerTest.waitFor;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class AbstractKernelSchedulerTest {

	/** Returns the scripted results in turn (the last one again after the end) and records what each pass saw. */
	static class ScriptedKernel extends AbstractKernelScheduler {
		final List<Object> previousResults = new CopyOnWriteArrayList<Object>();
		final List<Long> intervals = new CopyOnWriteArrayList<Long>();
		private final Object[] results;

		ScriptedKernel(Object... results) {
			super(8, "kernel");
			this.results = results;
			setTimeInterval(10);
		}

		@Override
		protected Object[] getRunParameters(Object previousResult) {
			previousResults.add(previousResult);
			// After the add, the list size is this pass's number n, so pass n gets results[min(n,
			// length) - 1]; with four results, pass 5 gets results[3] again.
			return new Object[] { results[Math.min(previousResults.size(), results.length) - 1] };
		}

		@Override
		protected Object doRunOnce(Object[] inputParams) {
			// Recorded during the pass, so each entry shows the interval set after the previous
			// pass's result.
			intervals.add(getTimeInterval());
			return inputParams[0];
		}
	}

	private final AbstractSchedulerTest.RecordingEngine engine = new AbstractSchedulerTest.RecordingEngine();

	/** Starts the kernel on a plan that began an hour ago, so a cycle plan has a slot for every pass. */
	private ScriptedKernel start(Option.PeriodType periodType, ScriptedKernel kernel) {
		kernel.setScheduleEngine(engine);
		// A SECOND plan begun 3600000 ms ago has thousands of reached slots, so slots never hold
		// the passes back.
		kernel.setOption(new Option(periodType, System.currentTimeMillis() - 3600000));
		kernel.start();
		return kernel;
	}

	@Test
	public void eachPassGetsThePreviousResultAndNoDataSlowsTheNextPass() throws Exception {
		ScriptedKernel kernel = new ScriptedKernel("a", null, "b", "c");
		kernel.setWaitSleepTime(30);
		start(Option.PeriodType.SECOND, kernel);

		waitFor("four passes", () -> kernel.intervals.size() >= 4);
		// The first pass is expected to get an empty string, and each later pass the result before
		// it, null included.
		assertEquals(Arrays.asList("", "a", null, "b"), kernel.previousResults.subList(0, 4));
		// Pass 2 returned null, so pass 3 is expected to run at the wait sleep time of 30, and
		// pass 4 back at 10 after "b".
		assertEquals(Arrays.asList(10L, 10L, 30L, 10L), kernel.intervals.subList(0, 4));
	}

	@Test
	public void anIntervalOfZeroComesBackAfterTheIdleSleep() throws Exception {
		ScriptedKernel kernel = new ScriptedKernel("a", null, "b");
		kernel.setTimeInterval(0);
		kernel.setWaitSleepTime(30);
		start(Option.PeriodType.SECOND, kernel);

		waitFor("four passes", () -> kernel.intervals.size() >= 4);
		kernel.stop();
		assertEquals(Arrays.asList(0L, 0L, 30L, 0L), kernel.intervals.subList(0, 4));
	}

	@Test
	public void idleSleepIsTenMinutesByDefaultAndAnInterruptWakesTheRunner() throws Exception {
		ScriptedKernel kernel = start(Option.PeriodType.SECOND, new ScriptedKernel(null, "a", "b"));

		waitFor("two passes", () -> kernel.intervals.size() >= 2);
		// Pass 1 returned null, so pass 2 is expected to run at the default idle sleep of 600000
		// ms, ten minutes.
		assertEquals(600000L, (long) kernel.intervals.get(1));
		// Without this wake-up the next pass would take ten minutes and waitFor would fail after
		// five seconds.
		kernel.interruptKernelThread();
		waitFor("a pass after the interrupt", () -> kernel.intervals.size() >= 3);
		assertEquals(10L, (long) kernel.intervals.get(2));
	}

	@Test
	public void withoutIdleSleepTheIntervalStays() throws Exception {
		ScriptedKernel kernel = new ScriptedKernel((Object) null);
		kernel.setAllowIdleSleep(false);
		start(Option.PeriodType.SECOND, kernel);

		waitFor("three passes", () -> kernel.intervals.size() >= 3);
		assertEquals(Arrays.asList(10L, 10L, 10L), kernel.intervals.subList(0, 3));
	}

	@Test
	public void aPlanWithNoPeriodRunsOnceAndStops() throws Exception {
		ScriptedKernel kernel = start(Option.PeriodType.NONE, new ScriptedKernel("a"));

		waitFor("the stop", () -> !kernel.isStarted());
		Thread.sleep(200);
		// The 200 ms sleep gives a second pass time to show up; a NONE plan is expected to run
		// exactly once.
		assertEquals(1, kernel.intervals.size());
		assertEquals(Arrays.asList("started 8", "stopped 8"), engine.statuses);
	}
}
