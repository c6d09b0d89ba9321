/*
 * Prints the command-line arguments one per pass with an AbstractKernelScheduler. Each pass takes
 * its parameter from a shared iterator. Once the iterator runs out, the parameter and the result
 * are null, which with the terminate condition ends the loop. setStatusDone then releases the
 * latch that main waits on, so the program exits.
 */
package com.dornemex.scheduler.example;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import com.dornemex.scheduler.AbstractKernelScheduler;
import com.dornemex.scheduler.Option;
import com.dornemex.scheduler.ScheduleEngine;

/**
 * 示例：每秒打印一个命令行给出的条目，条目用完后调度器自行结束
 * <p>
 * mvn -B test-compile exec:java -Dexec.args="apple banana cherry"
 *
 */
public class PrintItemsExample {

	public static void main(String[] args) throws InterruptedException {
		final Iterator<String> items = Arrays.asList(args).iterator();
		final CountDownLatch done = new CountDownLatch(1);

		AbstractKernelScheduler scheduler = new AbstractKernelScheduler(1, "print-items") {
			@Override
			protected Object[] getRunParameters(Object previousResult) {
				// Null once the arguments run out. With no arguments the first pass already
				// returns null.
				return new Object[] { items.hasNext() ? items.next() : null };
			}

			@Override
			protected Object doRunOnce(Object[] inputParams) {
				if (inputParams[0] != null) {
					System.out.println("item: " + inputParams[0]);
				}
				return inputParams[0]; //null 时调度器结束
			}
		};
		// A SECOND plan starting now gives one slot per second, so one item is printed per second.
		scheduler.setOption(new Option(Option.PeriodType.SECOND, System.currentTimeMillis()));
		scheduler.setTimeInterval(100);
		scheduler.setTaskTerminateCondition(true);
		scheduler.setScheduleEngine(new ScheduleEngine() {
			public void setStatusStarted(int id) { System.out.println("status started: " + id); }
			public void setStatusRestarted(int id) { System.out.println("status restarted: " + id); }
			public void setStatusPaused(int id) { System.out.println("status paused: " + id); }
			public void setStatusStoped(int id) { System.out.println("status stopped: " + id); }
			public void setStatusDone(int id) {
				System.out.println("status done: " + id);
				done.countDown();
			}
		});

		scheduler.start();
		// Blocks until setStatusDone counts the latch down.
		done.await();
	}
}
