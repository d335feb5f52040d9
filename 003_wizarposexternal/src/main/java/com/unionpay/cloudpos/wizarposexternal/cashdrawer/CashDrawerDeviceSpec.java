/*
 * Spec marker for the cash drawer; it adds nothing to DeviceSpec.
 */
package com.unionpay.cloudpos.wizarposexternal.cashdrawer;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface CashDrawerDeviceSpec extends DeviceSpec {
}
