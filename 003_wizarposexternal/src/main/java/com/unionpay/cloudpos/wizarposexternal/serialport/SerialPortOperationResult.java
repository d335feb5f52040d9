/*
 * Adds the bytes a read returned, and their count, to the common result.
 */
package com.unionpay.cloudpos.wizarposexternal.serialport;

import com.unionpay.cloudpos.wizarposexternal.OperationResult;

public interface SerialPortOperationResult extends OperationResult {

	byte[] getData();

	int getDataLength();
}
