// Stand-in for the event server: stores the events it is sent and answers queries on them over TCP.
package server;

import com.aphyr.riemann.Proto$Event;
import com.aphyr.riemann.Proto$Msg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventServer {
	private static final Pattern CLAUSE = Pattern.compile("(host|service|state|description)\\s*=\\s*\"([^\"]*)\"");
	/**
	 * Only "true" or equality tests on four string fields joined by "and" are parsed here.
	 * Riemann's query language also has or, not, wildcard and numeric comparisons, which this stub
	 * rejects as parse errors.
	 */
	private static final Pattern QUERY = Pattern.compile("\\s*(true|" + CLAUSE + "(\\s+and\\s+" + CLAUSE + ")*)\\s*");
	private static final Map<String, Function<Proto$Event, String>> FIELDS = Map.of(
		"host", event -> event.host,
		"service", event -> event.service,
		"state", event -> event.state,
		"description", event -> event.description);
	private static final List<Proto$Event> stored = new CopyOnWriteArrayList<>();

	// Listens on the loopback address, port args[0] or 5555, before it returns; a thread goes on
	// accepting.
	public static void main(String[] args) throws IOException {
		ServerSocket listener = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 5555, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = listener.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).start();
	}

	private static void serve(Socket socket) {
		try (socket) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				Proto$Msg msg = (Proto$Msg) in.readObject();
				Proto$Msg reply = new Proto$Msg();
				reply.ok = true;
				if (msg.query == null) {
					stored.addAll(msg.events);
				} else if (QUERY.matcher(msg.query).matches()) {
					Predicate<Proto$Event> match = event -> true;
					Matcher clause = CLAUSE.matcher(msg.query);
					while (clause.find()) {
						Function<Proto$Event, String> field = FIELDS.get(clause.group(1));
						String value = clause.group(2);
						match = match.and(event -> value.equals(field.apply(event)));
					}
					for (Proto$Event event : stored) {
						if (match.test(event)) {
							reply.events.add(event);
						}
					}
				} else {
					reply.ok = false;
					reply.error = "parse error: " + msg.query;
				}
				out.writeObject(reply);
				out.flush();
				out.reset();
			}
		} catch (IOException | ClassNotFoundException e) {
			// The client went away: the connection ends.
		}
	}
}
