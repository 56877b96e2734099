// Stand-in for the client library's event builder: fills one event for a client and sends it.
package com.aphyr.riemann.client;

import com.aphyr.riemann.Proto$Event;

import java.util.Arrays;
import java.util.List;

public class EventDSL {
	private final AbstractRiemannClient client;
	private final Proto$Event event = new Proto$Event();

	public EventDSL(AbstractRiemannClient client) {
		this.client = client;
		event.time = System.currentTimeMillis() / 1000;
	}

	public EventDSL host(String host) {
		event.host = host;
		return this;
	}

	public EventDSL service(String service) {
		event.service = service;
		return this;
	}

	public EventDSL state(String state) {
		event.state = state;
		return this;
	}

	public EventDSL description(String description) {
		event.description = description;
		return this;
	}

	public EventDSL metric(double metric) {
		event.metric = metric;
		return this;
	}

	public EventDSL tags(String... tags) {
		event.tags.addAll(Arrays.asList(tags));
		return this;
	}

	// Sends the event with acknowledgement.
	public Boolean send() {
		return client.sendEventsWithAck(List.of(event));
	}
}
