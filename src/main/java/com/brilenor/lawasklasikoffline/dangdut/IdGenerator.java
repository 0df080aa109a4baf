package com.brilenor.lawasklasikoffline.dangdut;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so intents that differ only in
 * their extras do not share a PendingIntent.
 */
public final class IdGenerator {

	private static final AtomicInteger next = new AtomicInteger(1);

	private IdGenerator() {
	}

	public static int next() {
		return next.getAndIncrement();
	}
}
