/*
 * Tests a Clojure proxy of AbstractRiemannClient against an in-process event server, which starts
 * once for the class before any test connects. Each test gets a connected client from connect and
 * has it disconnected by disconnect. The tests cover the proxy's own behaviour: replacing and
 * merging mappings, and falling back to inherited methods when a method is unmapped or the map is
 * null. They also drive the forwarded client methods through a real round trip: connecting,
 * sending with and without acknowledgement, raw messages, failed replies, the event builder and
 * every scheduling overload.
 */
package riemann.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.RT;

import com.aphyr.riemann.Proto$Event;
import com.aphyr.riemann.Proto$Msg;
import com.aphyr.riemann.client.RiemannScheduler$Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import riemann.client.proxy$com.aphyr.riemann.client.AbstractRiemannClient$0;
import server.EventServer;

public class AbstractRiemannClientProxyTest {
	/**
	 * JUnit 4 builds a new test instance for each test method, so every test starts with a fresh
	 * proxy that has no mappings.
	 */
	private AbstractRiemannClient$0 client = new AbstractRiemannClient$0();

	@BeforeClass
	public static void startServer() throws Exception {
		// Empty arguments make the server listen on 5555, the port connect dials. main returns
		// only once the socket is bound, so the first connect finds it listening.
		EventServer.main(new String[0]);
	}

	@Before
	public void connect() {
		client.connect();
	}

	@After
	public void disconnect() {
		client.disconnect();
	}

	// Evaluates a Clojure function and calls it on the arguments.
	private static Object call(String function, Object... args) {
		// Reading and evaluating the source yields an IFn. applyTo spreads args over its
		// parameters, so call("(fn [p] ...)", client) runs the function with p bound to client.
		return ((IFn) Clojure.var("clojure.core", "eval").invoke(Clojure.read(function))).applyTo(RT.seq(args));
	}

	private static Proto$Event event(String service) {
		Proto$Event event = new Proto$Event();
		event.service = service;
		return event;
	}

	@Test
	public void mappingsAreReplacedMergedAndCalledWithTheProxyFirst() {
		// update-proxy merges into the map that init-proxy set. toString is replaced, hashCode is
		// kept and query is added, so three mappings remain.
		call("(fn [p] (init-proxy p {\"toString\" (fn [this] \"first\") \"hashCode\" (fn [this] 7)}))", client);
		call("(fn [p] (update-proxy p {\"toString\" (fn [this] \"second\") \"query\" (fn [this q] [this q])}))", client);
		assertEquals(3, RT.count(call("proxy-mappings", client)));
		assertEquals("second", client.toString());
		assertEquals(7, client.hashCode());
		// A mapped function receives the proxy as its first argument. The vector [this q] equals
		// List.of(client, "q") because Clojure vectors compare equal to Java lists with the same
		// elements.
		assertEquals(List.of(client, "q"), client.query("q"));
	}

	@Test
	public void unmappedObjectMethodsAndANullMapFallBack() {
		// With a null map no method is mapped, so toString, hashCode and equals fall through to
		// Object's identity-based versions.
		client.__initClojureFnMappings(null);
		assertEquals(AbstractRiemannClient$0.class.getName() + "@" + Integer.toHexString(client.hashCode()), client.toString());
		assertEquals(System.identityHashCode(client), client.hashCode());
		assertFalse(client.equals(new AbstractRiemannClient$0()));
		AbstractRiemannClient$0 copy = (AbstractRiemannClient$0) client.clone();
		assertNotSame(client, copy);
		// clone reaches Object.clone through the superclass, a shallow copy, so the copy shares
		// the very same mappings object.
		assertSame(client.__getClojureFnMappings(), copy.__getClojureFnMappings());
	}

	@Test
	public void connectionReconnectsAndCloses() {
		client.flush();
		client.reconnect();
		assertTrue(client.isConnected());
		// query throws unless the server replies ok, so this call proves the new socket from
		// reconnect works.
		client.query("true");
		client.disconnect();
		assertFalse(client.isConnected());
		client.connect();
	}

	@Test
	public void eventsAreSentWithAndWithoutAcknowledgement() {
		client.sendEvents(new Proto$Event[] {event("sent")});
		client.sendEvents(List.of(event("sent")));
		assertTrue(client.sendEventsWithAck(new Proto$Event[] {event("acked")}));
		assertTrue(client.sendEventsWithAck(List.of(event("acked"))));
		assertEquals(true, client.aSendEventsWithAck(new Proto$Event[] {event("acked")}).deref());
		assertEquals(true, client.aSendEventsWithAck(List.of(event("acked"))).deref());
		// The server's store is static and shared by every test, so these counts hold only because
		// the services "sent" and "acked" are used nowhere else. That gives two plain sends and
		// four acknowledged ones.
		assertEquals(2, client.query("service = \"sent\"").size());
		assertEquals(4, client.query("service = \"acked\"").size());
	}

	@Test
	public void rawMessagesAreAnsweredAndAFailedReplyThrows() {
		Proto$Msg msg = new Proto$Msg();
		msg.events.add(event("raw"));
		// Each of the three sends carries no query, so the server stores the event each time. The
		// count below is therefore 3.
		assertTrue(client.sendRecvMessage(msg).ok);
		assertTrue(client.sendMaybeRecvMessage(msg).ok);
		assertTrue(((Proto$Msg) client.aSendRecvMessage(msg).deref()).ok);
		msg.query = "service = \"raw\"";
		// Once the message has a query, the server answers it instead of storing its events. The
		// changed message reaches the server only because the client resets its stream after each
		// write.
		assertEquals(3, ((Proto$Msg) client.aSendMaybeRecvMessage(msg).deref()).events.size());
		msg.query = "service = \"raw\" and";
		// The trailing "and" fails the server's query pattern. The reply then has ok false with
		// this error text, which sendRecvMessage throws.
		assertEquals("parse error: service = \"raw\" and", assertThrows(RuntimeException.class, () -> client.query(msg.query)).getMessage());
		// deref rethrows the failure of the send that ran on another thread.
		assertThrows(RuntimeException.class, () -> client.aSendRecvMessage(msg).deref());
	}

	@Test
	public void theEventBuilderAndSendExceptionSendOneEvent() {
		assertTrue(client.event().host("h").service("built").state("ok").description("d").metric(2.5).tags("a").send());
		Proto$Event built = (Proto$Event) client.query("host = \"h\" and service = \"built\" and state = \"ok\" and description = \"d\"").get(0);
		assertEquals(2.5, built.metric, 0);
		assertEquals(List.of("a"), built.tags);
		// The builder stamps the time in seconds when it is created, so it must be within a few
		// seconds of now.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - built.time) < 5);
		client.sendException("failing", new IllegalStateException("broken"));
		Proto$Event error = (Proto$Event) client.query("service = \"failing\" and state = \"error\"").get(0);
		// The description is the printStackTrace output: the exception's toString, then a line
		// starting with a tab and "at".
		assertTrue(error.description.startsWith("java.lang.IllegalStateException: broken\n\tat "));
		assertEquals(List.of("exception", "java.lang.IllegalStateException"), error.tags);
	}

	@Test
	public void everyOverloadRunsAndATaskIsHandedTheProxy() throws Exception {
		// Each of the eight calls runs once at once, because every overload without a delay passes
		// 0. The one-hour interval keeps any of them from running again within the five-second
		// wait.
		CountDownLatch ran = new CountDownLatch(8);
		Runnable runnable = ran::countDown;
		// A task counts down only when it is handed the proxy itself.
		RiemannScheduler$Task task = handed -> {
			if (handed == client) {
				ran.countDown();
			}
		};
		TimeUnit hours = TimeUnit.HOURS;
		client.every(3600, runnable);
		client.every(3600, task);
		client.every(3600, 0, runnable);
		client.every(3600, 0, task);
		client.every(1, hours, runnable);
		client.every(1, hours, task);
		client.every(1, 0, hours, runnable);
		client.every(1, 0, hours, task);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void everyBoxesItsLongsForTheMappedFunction() {
		List<Object> args = new ArrayList<>();
		// This mapping records every argument the proxy passes, the proxy first.
		call("(fn [p args] (init-proxy p {\"every\" (fn [& xs] (.addAll args xs) nil)}))", client, args);
		client.every(5, 2, TimeUnit.SECONDS, (Runnable) null);
		// Only the first four arguments are compared because List.of cannot hold the null
		// runnable. The values 5L and 2L pass only if the longs arrive boxed as Long.
		assertEquals(List.of(client, 5L, 2L, TimeUnit.SECONDS), args.subList(0, 4));
	}
}
