/*
 * Tests AbstractScheduler's start, pause, restart, stop and loop-ending rules through
 * CountingScheduler. That class numbers each runTask call and gives the task both the scheduler
 * and the pass number, so a task can throw, return null, pause or stop its own scheduler on a
 * chosen pass. RecordingEngine logs each status change as a string such as "started 7". The tests
 * compare that log in order and poll for results with waitFor.
 */
package com.dornemex.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class AbstractSchedulerTest {

	/** Records each status change as "started 7". */
	static class RecordingEngine implements ScheduleEngine {
		final List<String> statuses = new CopyOnWriteArrayList<String>();
		public void setStatusStarted(int id) { statuses.add("started " + id); }
		public void setStatusRestarted(int id) { statuses.add("restarted " + id); }
		public void setStatusPaused(int id) { statuses.add("paused " + id); }
		public void setStatusStoped(int id) { statuses.add("stopped " + id); }
		public void setStatusDone(int id) { statuses.add("done " + id); }
	}

	interface Task {
		Object run(AbstractScheduler scheduler, int pass) throws Exception;
	}

	/** Counts its passes and hands each to the task. */
	static class CountingScheduler extends AbstractScheduler {
		final AtomicInteger passes = new AtomicInteger();
		private final Task task;

		CountingScheduler(Task task) {
			super(7, "counting");
			this.task = task;
			setTimeInterval(10);
		}

		@Override
		protected Object runTask() throws Exception {
			return task.run(this, passes.incrementAndGet());
		}
	}

	/**
	 * Polls every 5 ms and fails the test once 5000 ms pass without the condition holding.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	private final RecordingEngine engine = new RecordingEngine();

	/** A scheduler on a plan with no period from now, not started yet. */
	private CountingScheduler prepare(Task task) {
		CountingScheduler scheduler = new CountingScheduler(task);
		scheduler.setScheduleEngine(engine);
		// The single slot starts now, so the first pass need not wait.
		scheduler.setOption(new Option(Option.PeriodType.NONE, System.currentTimeMillis()));
		return scheduler;
	}

	@Test
	public void startRunsTheTaskEveryIntervalAndRejectsABadStart() throws Exception {
		// Starting with neither engine nor option set is expected to throw.
		assertThrows(IllegalStateException.class, new CountingScheduler((s, pass) -> "x")::start);

		CountingScheduler scheduler = prepare((s, pass) -> "x");
		scheduler.start();
		waitFor("three passes", () -> scheduler.passes.get() >= 3);
		assertEquals(Arrays.asList("started 7"), engine.statuses);
		// A second start on a running scheduler is expected to throw.
		assertThrows(IllegalStateException.class, scheduler::start);
	}

	@Test
	public void aCyclePlanRunsOncePerSlotAndAFuturePlanWaits() throws Exception {
		long now = System.currentTimeMillis();
		CountingScheduler twoMinutesAgo = prepare((s, pass) -> "x");
		// MINUTE from 121 s ago has slots at -121 s, -61 s and -1 s, all reached. The next is 59 s
		// away, so exactly three passes are expected.
		twoMinutesAgo.setOption(new Option(Option.PeriodType.MINUTE, now - 121000));
		twoMinutesAgo.start();
		CountingScheduler inAnHour = prepare((s, pass) -> "x");
		// DAY plan starting an hour from now: no slot is reached during the test, so no pass runs.
		inAnHour.setOption(new Option(Option.PeriodType.DAY, now + 3600000));
		inAnHour.start();

		waitFor("three passes", () -> twoMinutesAgo.passes.get() >= 3);
		Thread.sleep(200);
		assertEquals(3, twoMinutesAgo.passes.get());
		assertEquals(0, inAnHour.passes.get());
	}

	@Test
	public void failedCallsEndTheLoopAtMaxFailedTimesButNoDataIsNoFailure() throws Exception {
		CountingScheduler scheduler = prepare((s, pass) -> {
			// Passes 1 and 2 report missing data, which is not expected to count as failure.
			// Passes 3 and 4 fail and reach the limit of 2, which ends the loop: four passes and a
			// failed count of 2.
			if (pass <= 2) {
				throw new NotFoundGatherDataException("source");
			}
			throw new IllegalStateException("call failed");
		});
		scheduler.setMaxFailedTimes(2);
		scheduler.start();

		waitFor("done", () -> engine.statuses.contains("done 7"));
		assertEquals(4, scheduler.passes.get());
		assertEquals(2, scheduler.getCurrentFailedTime());
	}

	@Test
	public void aNullResultEndsTheLoopWhenTaskTerminateConditionIsSet() throws Exception {
		// Pass 1 returns data and pass 2 returns null. With the terminate condition set, the loop
		// is expected to end after pass 2 and report done, not stopped.
		CountingScheduler scheduler = prepare((s, pass) -> pass < 2 ? "data" : null);
		scheduler.setTaskTerminateCondition(true);
		scheduler.start();

		waitFor("the end of the loop", () -> !scheduler.isStarted());
		assertEquals(2, scheduler.passes.get());
		assertEquals(Arrays.asList("started 7", "done 7"), engine.statuses);
	}

	@Test
	public void pauseHoldsThePassesUntilRestart() throws Exception {
		CountingScheduler scheduler = prepare((s, pass) -> {
			if (pass == 2) {
				// Paused from inside pass 2, so no third pass is expected before restart.
				s.pause();
			}
			return "x";
		});
		scheduler.start();
		waitFor("the pause", () -> scheduler.isPause());
		Thread.sleep(200);
		assertEquals(2, scheduler.passes.get());

		scheduler.restart();
		waitFor("a pass after restart", () -> scheduler.passes.get() > 2);
		// Restarting a scheduler that is not paused is expected to throw.
		assertThrows(IllegalStateException.class, scheduler::restart);
		assertEquals(Arrays.asList("started 7", "paused 7", "restarted 7"), engine.statuses);
	}

	@Test
	public void stopEndsThePasses() throws Exception {
		CountingScheduler scheduler = prepare((s, pass) -> {
			if (pass == 2) {
				// Stopped from inside pass 2; pass 2 still returns normally, and no third pass or
				// done status is expected.
				s.stop();
			}
			return "x";
		});
		scheduler.start();
		waitFor("the stop", () -> !scheduler.isStarted());
		Thread.sleep(200);
		assertEquals(2, scheduler.passes.get());
		assertEquals(Arrays.asList("started 7", "stopped 7"), engine.statuses);
	}
}
