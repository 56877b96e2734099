// Stand-in for the client library's periodic task: one that is handed the client it runs for.
package com.aphyr.riemann.client;

public interface RiemannScheduler$Task {
	void run(AbstractRiemannClient client);
}
