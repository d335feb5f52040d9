/*
 * Asynchronous device waits deliver their single result object through this callback.
 */
package com.unionpay.cloudpos.wizarposexternal;

/**
 * Receives the result of a listenFor... call on the device's own thread.
 */
public interface OperationListener {

	void handleResult(OperationResult result);
}
