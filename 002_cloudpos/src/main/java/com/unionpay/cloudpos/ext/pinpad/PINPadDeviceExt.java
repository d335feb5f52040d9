/*
 * Extends the PIN pad device contract with master and user key updates that each carry check bytes
 * and a check option, and with data encryption driven by key info, an algorithm option and initial
 * data.
 */
package com.unionpay.cloudpos.ext.pinpad;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.pinpad.KeyInfo;
import com.unionpay.cloudpos.wizarposexternal.pinpad.PINPadDevice;

public interface PINPadDeviceExt extends PINPadDevice {
    /**
     * Unlike the master-key method, the check bytes parameter here is named CheckPro.
     */
    public void updateUserKeyWithCheck(int masterIndex, int userKeyIndex, byte[] keyData, int algorithmOption, byte[] CheckPro, int optionCheckPro) throws DeviceException;
    public void updateMasterKeyWithCheck(int masterIndex, byte[] keyData, byte[] checkPro, int optionCheckPro) throws DeviceException;
    public byte[] encryptData(KeyInfo keyinfo, byte[] data, int algorithmOption, byte[] initData, int optionsinitData) throws DeviceException;
}
