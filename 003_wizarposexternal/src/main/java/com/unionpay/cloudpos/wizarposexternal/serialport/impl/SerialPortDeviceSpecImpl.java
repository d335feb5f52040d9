/*
 * Reports how many serial ports are available: 1 when Common.getModel() returns exactly
 * "WIZARPOS_1", otherwise 0.
 */
package com.unionpay.cloudpos.wizarposexternal.serialport.impl;

import com.unionpay.cloudpos.wizarposexternal.common.Common;
import com.unionpay.cloudpos.wizarposexternal.serialport.SerialPortDeviceSpec;

public class SerialPortDeviceSpecImpl implements SerialPortDeviceSpec {

    @Override
    public int getCounts() {
        int result = 0;
        if (Common.getModel().equals("WIZARPOS_1")) {
            result = 1;
        }
        return result;
    }

}
