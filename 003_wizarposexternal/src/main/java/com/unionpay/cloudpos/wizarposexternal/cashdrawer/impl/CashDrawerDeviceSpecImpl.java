/*
 * Empty spec class implementing CashDrawerDeviceSpec with no members of its own.
 */
package com.unionpay.cloudpos.wizarposexternal.cashdrawer.impl;

import com.unionpay.cloudpos.wizarposexternal.cashdrawer.CashDrawerDeviceSpec;

public class CashDrawerDeviceSpecImpl implements CashDrawerDeviceSpec {

}
