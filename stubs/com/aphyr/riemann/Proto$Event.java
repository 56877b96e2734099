// Stand-in for the client library's event type: one event sent to the event server.
package com.aphyr.riemann;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Proto$Event implements Serializable {
	public String host;
	public String service;
	public String state;
	public String description;
	public double metric;
	// Seconds since the epoch.
	public long time;
	public List<String> tags = new ArrayList<>();
}
