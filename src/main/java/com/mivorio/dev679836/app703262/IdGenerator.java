package com.mivorio.dev679836.app703262;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes. With flags 0, PendingIntent.getService hands back an
 * existing PendingIntent, with its old extras, when code and intent match; PendingIntents outlive
 * the process, so the counter is seeded from the clock (hundredths of a second) and a new run
 * starts past the codes of the runs before it.
 */
public final class IdGenerator {
	private static final AtomicInteger counter = new AtomicInteger(
			(int) ((System.currentTimeMillis() / 10L) & Integer.MAX_VALUE));

	private IdGenerator() {
	}

	/**
	 * A request code not given out before in this run or, unless a run used more codes than
	 * hundredths of a second passed since it, an earlier one. Thread-safe; never negative.
	 */
	public static int next() {
		return counter.getAndIncrement() & Integer.MAX_VALUE;
	}
}
