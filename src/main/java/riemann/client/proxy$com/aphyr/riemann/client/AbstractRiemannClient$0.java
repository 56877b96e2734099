/*
 * Subclasses AbstractRiemannClient so that each overridden public method can be replaced at
 * runtime by a Clojure function kept in one shared map keyed by method name. Each method reads the
 * volatile map and looks up its own name. If a function is found, it is invoked with the proxy
 * plus the method's arguments, with primitive longs boxed and the result cast back; otherwise the
 * call goes to the superclass. Until a map is installed, every lookup on the null field returns
 * null, so the client behaves like its superclass.
 */
package riemann.client.proxy$com.aphyr.riemann.client;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import com.aphyr.riemann.Proto$Event;
import com.aphyr.riemann.Proto$Msg;
import com.aphyr.riemann.client.AbstractRiemannClient;
import com.aphyr.riemann.client.EventDSL;
import com.aphyr.riemann.client.IPromise;
import com.aphyr.riemann.client.RiemannScheduler;
import com.aphyr.riemann.client.RiemannScheduler$Task;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Clojure proxy: each method calls the function mapped under its name,
 * or falls back to the superclass when no function is mapped.
 */
public class AbstractRiemannClient$0 extends AbstractRiemannClient implements IProxy {
	/**
	 * Replaces the whole mapping, so functions from any earlier map are dropped; use the update
	 * method to keep them.
	 */
	public void __initClojureFnMappings(IPersistentMap m) {
		__clojureFnMap = m;
	}

	/**
	 * Consing a map onto a persistent map merges its entries, so a key in m overrides that
	 * method's function while other keys stay. The current field is dereferenced, so an init call
	 * must come first or this throws a NullPointerException.
	 */
	public void __updateClojureFnMappings(IPersistentMap m) {
		__clojureFnMap = (IPersistentMap) __clojureFnMap.cons(m);
	}

	/**
	 * Returns the current immutable map, so later updates swap the field but never change what a
	 * caller already holds.
	 */
	public IPersistentMap __getClojureFnMappings() {
		return __clojureFnMap;
	}

	/**
	 * Volatile so a map installed on one thread is seen by calls running on others. Because the
	 * map is immutable, each lookup sees one consistent set of functions.
	 */
	private volatile IPersistentMap __clojureFnMap;

	public Proto$Msg sendMaybeRecvMessage(Proto$Msg msg) {
		// Lookup is by method name only, so one function would serve every sendMaybeRecvMessage
		// overload; the mapped function receives this proxy as its first argument.
		Object fn = RT.get(__clojureFnMap, "sendMaybeRecvMessage");
		if (fn != null) {
			return (Proto$Msg) ((IFn) fn).invoke(this, msg);
		} else {
			return super.sendMaybeRecvMessage(msg);
		}
	}

	/**
	 * The array and List overloads share this key, so the mapped function receives whichever
	 * collection type the caller passed.
	 */
	public void sendEvents(Proto$Event[] events) {
		Object fn = RT.get(__clojureFnMap, "sendEvents");
		if (fn != null) {
			((IFn) fn).invoke(this, events);
		} else {
			super.sendEvents(events);
		}
	}

	/**
	 * All eight every overloads read the same key, so the mapped function must accept each arity
	 * used here. For example, every(interval, runnable) invokes it with three arguments and this
	 * overload with five. The two four-argument forms, (interval, delay, runnable) and (interval,
	 * unit, runnable), can only be told apart by the type of their third argument.
	 */
	public ScheduledFuture every(long interval, long delay, TimeUnit unit, RiemannScheduler$Task task) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			// Numbers.num boxes the primitive interval and delay, because IFn.invoke takes only
			// Objects.
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), Numbers.num(delay), unit, task);
		} else {
			return super.every(interval, delay, unit, task);
		}
	}

	public void reconnect() {
		Object fn = RT.get(__clojureFnMap, "reconnect");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.reconnect();
		}
	}

	public ScheduledFuture every(long interval, long delay, Runnable runnable) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), Numbers.num(delay), runnable);
		} else {
			return super.every(interval, delay, runnable);
		}
	}

	public String toString() {
		Object fn = RT.get(__clojureFnMap, "toString");
		if (fn != null) {
			return (String) ((IFn) fn).invoke(this);
		} else {
			return super.toString();
		}
	}

	public boolean equals(Object other) {
		Object fn = RT.get(__clojureFnMap, "equals");
		if (fn != null) {
			// The function must return a Boolean. Any other value fails the cast, and nil fails
			// when unboxed with booleanValue.
			return ((Boolean) ((IFn) fn).invoke(this, other)).booleanValue();
		} else {
			return super.equals(other);
		}
	}

	public EventDSL event() {
		Object fn = RT.get(__clojureFnMap, "event");
		if (fn != null) {
			return (EventDSL) ((IFn) fn).invoke(this);
		} else {
			return super.event();
		}
	}

	public IPromise aSendMaybeRecvMessage(Proto$Msg msg) {
		Object fn = RT.get(__clojureFnMap, "aSendMaybeRecvMessage");
		if (fn != null) {
			return (IPromise) ((IFn) fn).invoke(this, msg);
		} else {
			return super.aSendMaybeRecvMessage(msg);
		}
	}

	public void disconnect() {
		Object fn = RT.get(__clojureFnMap, "disconnect");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.disconnect();
		}
	}

	public void sendException(String service, Throwable error) {
		Object fn = RT.get(__clojureFnMap, "sendException");
		if (fn != null) {
			((IFn) fn).invoke(this, service, error);
		} else {
			super.sendException(service, error);
		}
	}

	public ScheduledFuture every(long interval, long delay, TimeUnit unit, Runnable runnable) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), Numbers.num(delay), unit, runnable);
		} else {
			return super.every(interval, delay, unit, runnable);
		}
	}

	public IPromise aSendEventsWithAck(List events) {
		Object fn = RT.get(__clojureFnMap, "aSendEventsWithAck");
		// Shares its key with the array overload, so the function must handle both a List and an
		// event array.
		if (fn != null) {
			return (IPromise) ((IFn) fn).invoke(this, events);
		} else {
			return super.aSendEventsWithAck(events);
		}
	}

	public Boolean sendEventsWithAck(Proto$Event[] events) {
		Object fn = RT.get(__clojureFnMap, "sendEventsWithAck");
		if (fn != null) {
			// The boxed Boolean return lets a function return nil, which reaches the caller as
			// null.
			return (Boolean) ((IFn) fn).invoke(this, events);
		} else {
			return super.sendEventsWithAck(events);
		}
	}

	public ScheduledFuture every(long interval, RiemannScheduler$Task task) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), task);
		} else {
			return super.every(interval, task);
		}
	}

	public void sendEvents(List events) {
		Object fn = RT.get(__clojureFnMap, "sendEvents");
		if (fn != null) {
			((IFn) fn).invoke(this, events);
		} else {
			super.sendEvents(events);
		}
	}

	public List query(String queryString) {
		Object fn = RT.get(__clojureFnMap, "query");
		if (fn != null) {
			// A Clojure vector or list implements java.util.List, so either passes this cast.
			return (List) ((IFn) fn).invoke(this, queryString);
		} else {
			return super.query(queryString);
		}
	}

	public void flush() {
		Object fn = RT.get(__clojureFnMap, "flush");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.flush();
		}
	}

	public int hashCode() {
		Object fn = RT.get(__clojureFnMap, "hashCode");
		if (fn != null) {
			// Any Number is accepted and narrowed with intValue, which keeps the low 32 bits: a
			// returned Long of 4294967297 yields 1.
			return ((Number) ((IFn) fn).invoke(this)).intValue();
		} else {
			return super.hashCode();
		}
	}

	public ScheduledFuture every(long interval, TimeUnit unit, RiemannScheduler$Task task) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), unit, task);
		} else {
			return super.every(interval, unit, task);
		}
	}

	public Object clone() {
		Object fn = RT.get(__clojureFnMap, "clone");
		if (fn != null) {
			// The result is returned uncast, so the function may supply any object as the clone.
			return ((IFn) fn).invoke(this);
		} else {
			return super.clone();
		}
	}

	public RiemannScheduler scheduler() {
		Object fn = RT.get(__clojureFnMap, "scheduler");
		if (fn != null) {
			return (RiemannScheduler) ((IFn) fn).invoke(this);
		} else {
			return super.scheduler();
		}
	}

	public ScheduledFuture every(long interval, Runnable runnable) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), runnable);
		} else {
			return super.every(interval, runnable);
		}
	}

	public void connect() {
		Object fn = RT.get(__clojureFnMap, "connect");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.connect();
		}
	}

	public ScheduledFuture every(long interval, TimeUnit unit, Runnable runnable) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), unit, runnable);
		} else {
			return super.every(interval, unit, runnable);
		}
	}

	public boolean isConnected() {
		Object fn = RT.get(__clojureFnMap, "isConnected");
		if (fn != null) {
			// As with equals, a nil or non-Boolean result fails at the cast or unboxing.
			return ((Boolean) ((IFn) fn).invoke(this)).booleanValue();
		} else {
			return super.isConnected();
		}
	}

	public Boolean sendEventsWithAck(List events) {
		Object fn = RT.get(__clojureFnMap, "sendEventsWithAck");
		if (fn != null) {
			return (Boolean) ((IFn) fn).invoke(this, events);
		} else {
			return super.sendEventsWithAck(events);
		}
	}

	public Proto$Msg sendRecvMessage(Proto$Msg msg) {
		Object fn = RT.get(__clojureFnMap, "sendRecvMessage");
		if (fn != null) {
			return (Proto$Msg) ((IFn) fn).invoke(this, msg);
		} else {
			return super.sendRecvMessage(msg);
		}
	}

	public ScheduledFuture every(long interval, long delay, RiemannScheduler$Task task) {
		Object fn = RT.get(__clojureFnMap, "every");
		if (fn != null) {
			// This is the three-argument-plus-proxy arity of the shared every function; here the
			// third argument is a Task rather than a Runnable.
			return (ScheduledFuture) ((IFn) fn).invoke(this, Numbers.num(interval), Numbers.num(delay), task);
		} else {
			return super.every(interval, delay, task);
		}
	}

	public IPromise aSendRecvMessage(Proto$Msg msg) {
		Object fn = RT.get(__clojureFnMap, "aSendRecvMessage");
		if (fn != null) {
			return (IPromise) ((IFn) fn).invoke(this, msg);
		} else {
			return super.aSendRecvMessage(msg);
		}
	}

	public IPromise aSendEventsWithAck(Proto$Event[] events) {
		Object fn = RT.get(__clojureFnMap, "aSendEventsWithAck");
		if (fn != null) {
			return (IPromise) ((IFn) fn).invoke(this, events);
		} else {
			return super.aSendEventsWithAck(events);
		}
	}
}
