// Stand-in for the client library's promise: the value of an asynchronous send.
package com.aphyr.riemann.client;

import clojure.lang.IDeref;

// deref() waits for the value and throws the send's failure.
public interface IPromise extends IDeref {
}
