package com.cyrevik.bestadhan;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	/**
	 * A request code no earlier call returned.
	 */
	static int next() {
		return lastCode.incrementAndGet();
	}
}
