/*
 * Carries a serial port read's result code and data, which the device's read code fills in through
 * the setters. getDataLength gives the data's length, or 0 while the data is null, so callers need
 * not check for null first.
 */
package com.unionpay.cloudpos.wizarposexternal.serialport.impl;

import com.unionpay.cloudpos.wizarposexternal.serialport.SerialPortOperationResult;

public class SerialPortOperationResultImpl implements
        SerialPortOperationResult {
    public static final int ERR_LENGTH = -5;
    public static final int ERR_ISRUN = -5;
    private int resultCode;
    private byte[] data;

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getDataLength() {
        int result = 0;
        if (data != null) {
            result = data.length;
        }
        return result;
    }

}
