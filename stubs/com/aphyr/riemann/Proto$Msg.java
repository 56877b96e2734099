// Stand-in for the client library's message type: one message between client and event server.
package com.aphyr.riemann;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Proto$Msg implements Serializable {
	public boolean ok;
	public String error;
	public String query;
	public List<Proto$Event> events = new ArrayList<>();
}
