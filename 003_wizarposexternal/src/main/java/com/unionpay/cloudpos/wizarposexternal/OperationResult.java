/*
 * Base for the result objects that device waits hand back.
 */
package com.unionpay.cloudpos.wizarposexternal;

/**
 * Outcome of a waiting operation: 1 success, 2 cancelled, -4 timed out, other negative codes
 * failures.
 */
public interface OperationResult {

	int getResultCode();
}
