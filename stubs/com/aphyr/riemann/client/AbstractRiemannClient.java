// Stand-in for the client library's base client: talks to the event server at localhost:5555 over TCP.
package com.aphyr.riemann.client;

import clojure.lang.Util;

import com.aphyr.riemann.Proto$Event;
import com.aphyr.riemann.Proto$Msg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public abstract class AbstractRiemannClient implements Cloneable {
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	private RiemannScheduler scheduler;

	public void connect() {
		try {
			// This stub always dials localhost:5555 and exchanges Java-serialized objects, whereas
			// the library's client connects to the address it was built with and speaks protocol
			// buffers.
			socket = new Socket("localhost", 5555);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void disconnect() {
		try {
			socket.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public Proto$Msg sendRecvMessage(Proto$Msg msg) {
		Proto$Msg reply;
		synchronized (out) {
			try {
				out.writeObject(msg);
				out.flush();
				// A message changed since it was last sent goes anew.
				out.reset();
				reply = (Proto$Msg) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		if (!reply.ok) {
			throw new RuntimeException(reply.error);
		}
		return reply;
	}

	// Over TCP the server always answers.
	public Proto$Msg sendMaybeRecvMessage(Proto$Msg msg) {
		return sendRecvMessage(msg);
	}

	public IPromise aSendRecvMessage(Proto$Msg msg) {
		return async(() -> sendRecvMessage(msg));
	}

	public IPromise aSendMaybeRecvMessage(Proto$Msg msg) {
		return async(() -> sendMaybeRecvMessage(msg));
	}

	public void sendEvents(List events) {
		sendMaybeRecvMessage(message(events));
	}

	public void sendEvents(Proto$Event[] events) {
		sendEvents(Arrays.asList(events));
	}

	public Boolean sendEventsWithAck(List events) {
		return sendRecvMessage(message(events)).ok;
	}

	public Boolean sendEventsWithAck(Proto$Event[] events) {
		return sendEventsWithAck(Arrays.asList(events));
	}

	public IPromise aSendEventsWithAck(List events) {
		return async(() -> sendEventsWithAck(events));
	}

	public IPromise aSendEventsWithAck(Proto$Event[] events) {
		return aSendEventsWithAck(Arrays.asList(events));
	}

	public List query(String queryString) {
		Proto$Msg msg = new Proto$Msg();
		msg.query = queryString;
		return sendRecvMessage(msg).events;
	}

	public EventDSL event() {
		return new EventDSL(this);
	}

	public void sendException(String service, Throwable error) {
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		event().service(service).state("error").description(trace.toString()).tags("exception", error.getClass().getName()).send();
	}

	public synchronized RiemannScheduler scheduler() {
		if (scheduler == null) {
			scheduler = new RiemannScheduler();
		}
		return scheduler;
	}

	public ScheduledFuture every(long interval, long delay, TimeUnit unit, Runnable runnable) {
		return scheduler().every(interval, delay, unit, runnable);
	}

	public ScheduledFuture every(long interval, long delay, TimeUnit unit, RiemannScheduler$Task task) {
		return every(interval, delay, unit, () -> task.run(this));
	}

	public ScheduledFuture every(long interval, long delay, Runnable runnable) {
		return every(interval, delay, TimeUnit.SECONDS, runnable);
	}

	public ScheduledFuture every(long interval, long delay, RiemannScheduler$Task task) {
		return every(interval, delay, TimeUnit.SECONDS, task);
	}

	public ScheduledFuture every(long interval, TimeUnit unit, Runnable runnable) {
		return every(interval, 0, unit, runnable);
	}

	public ScheduledFuture every(long interval, TimeUnit unit, RiemannScheduler$Task task) {
		return every(interval, 0, unit, task);
	}

	public ScheduledFuture every(long interval, Runnable runnable) {
		return every(interval, 0, runnable);
	}

	public ScheduledFuture every(long interval, RiemannScheduler$Task task) {
		return every(interval, 0, task);
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	private Proto$Msg message(List events) {
		Proto$Msg msg = new Proto$Msg();
		msg.events.addAll(events);
		return msg;
	}

	private IPromise async(Supplier<Object> send) {
		CompletableFuture<Object> reply = CompletableFuture.supplyAsync(send);
		return () -> {
			try {
				return reply.join();
			} catch (CompletionException e) {
				throw Util.sneakyThrow(e.getCause());
			}
		};
	}
}
