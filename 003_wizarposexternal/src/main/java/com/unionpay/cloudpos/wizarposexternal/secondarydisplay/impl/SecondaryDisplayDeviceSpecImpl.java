/*
 * Reports constant secondary display dimensions, a width of 480 and a height of 800, without
 * asking the device.
 */
package com.unionpay.cloudpos.wizarposexternal.secondarydisplay.impl;

import com.unionpay.cloudpos.wizarposexternal.secondarydisplay.SecondaryDisplayDeviceSpec;

public class SecondaryDisplayDeviceSpecImpl implements
        SecondaryDisplayDeviceSpec {

    @Override
    public int getWidth() {
        return 480;
    }

    @Override
    public int getHeight() {
        return 800;
    }

}
