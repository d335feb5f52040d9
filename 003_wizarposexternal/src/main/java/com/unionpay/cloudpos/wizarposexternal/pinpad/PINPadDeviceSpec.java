/*
 * Reports how many PIN pads exist and, for each logical ID, what that pad can do.
 */
package com.unionpay.cloudpos.wizarposexternal.pinpad;

import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;

public interface PINPadDeviceSpec extends DeviceSpec {

	int getCounts();

	boolean isInternal(int logicalID);

	boolean canGetRandom(int logicalID);

	boolean canShowText(int logicalID);
}
