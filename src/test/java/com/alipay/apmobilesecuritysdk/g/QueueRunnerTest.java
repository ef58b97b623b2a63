/*
 * Runs QueueRunner on its own thread against an owner whose list c holds queued Runnables. It
 * checks the order in which the tasks ran, recorded in ran, and the single log line written under
 * b.TAG when draining stops, which reports how many tasks were left.
 */
package com.alipay.apmobilesecuritysdk.g;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QueueRunnerTest {

	private final List<String> ran = new ArrayList<String>();

	private Runnable task(String name) {
		return () -> ran.add(name);
	}

	/**
	 * Clears the log first so only this run's lines are read. join waits at most 5 seconds, so a
	 * runner that never ends shows up as a wrong list, not a stuck test.
	 */
	private List<String> drain(b owner) throws InterruptedException {
		ShadowLog.clear();
		Thread thread = new Thread(new QueueRunner(owner));
		thread.start();
		thread.join(5000);
		List<String> done = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(b.TAG)) {
			done.add(item.msg);
		}
		return done;
	}

	@Test
	public void runsQueuedTasksInOrderThenTellsTheOwner() throws Exception {
		b owner = new b();
		owner.c.add(task("first"));
		owner.c.add(task("second"));
		owner.c.add(task("third"));
		assertEquals("[queue done, 0 left]", drain(owner).toString());
		assertEquals("[first, second, third]", ran.toString());
	}

	@Test
	public void aThrowingTaskEndsTheDrainAndTheOwnerIsStillTold() throws Exception {
		b owner = new b();
		owner.c.add(task("first"));
		owner.c.add(() -> { throw new IllegalStateException("broken task"); });
		owner.c.add(task("never"));
		// First ran and the throwing task was taken off, so only "never" is left: hence 1 left,
		// and the owner still logs.
		assertEquals("[queue done, 1 left]", drain(owner).toString());
		assertEquals("[first]", ran.toString());
	}
}
