/*
 * Describes one PIN pad: logical ID 0 can show text, and it counts as internal only when
 * TerminalHelper.getTerminalType() returns 1. Random-number support is reported as absent for
 * every ID.
 */
package com.unionpay.cloudpos.wizarposexternal.pinpad.impl;

import com.unionpay.cloudpos.wizarposexternal.helper.TerminalHelper;
import com.unionpay.cloudpos.wizarposexternal.pinpad.PINPadDeviceSpec;

public class PINPadDeviceSpecImpl implements PINPadDeviceSpec {

    public int getCounts() {
        return 1;
    }

    /**
     * Any logical ID other than 0 is never internal, whatever the terminal type.
     */
    public boolean isInternal(int logicalID) {
        boolean isInternal = false;
        if (logicalID == 0) {
            if (TerminalHelper.getTerminalType() == 1) {
                isInternal = true;
            }
        }
        return isInternal;
    }

    public boolean canGetRandom(int logicalID) {
        return false;
    }

    public boolean canShowText(int logicalID) {
        boolean canShow = false;
        if (logicalID == 0) {
            canShow = true;
        }
        return canShow;
    }

}
