package com.unionpay.cloudpos.wizarposexternal;

/**
 * Marks what getDeviceSpec returns; each device family's spec adds its own facts.
 */
public interface DeviceSpec {
}
