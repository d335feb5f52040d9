/*
 * Implements MSRDeviceSpec with an empty body, declaring no members here.
 */
package com.unionpay.cloudpos.wizarposexternal.msr.impl;

import com.unionpay.cloudpos.wizarposexternal.msr.MSRDeviceSpec;

public class MSRDeviceSpecImpl implements MSRDeviceSpec {
}
