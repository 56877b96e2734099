// Stand-in for the client library's scheduler: runs a client's periodic tasks on a daemon thread.
package com.aphyr.riemann.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RiemannScheduler {
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});

	public ScheduledFuture every(long interval, long delay, TimeUnit unit, Runnable runnable) {
		return executor.scheduleAtFixedRate(runnable, delay, interval, unit);
	}
}
