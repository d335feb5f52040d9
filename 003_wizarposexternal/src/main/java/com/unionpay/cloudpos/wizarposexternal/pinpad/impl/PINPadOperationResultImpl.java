/*
 * Holds the outcome of a PIN pad operation: a result code, which is 0 until set, and an encrypted
 * PIN block, which is null until set. The protected setters fill it in, and getEncryptedPINBlock
 * returns the stored array itself, not a copy.
 */
package com.unionpay.cloudpos.wizarposexternal.pinpad.impl;

import com.unionpay.cloudpos.wizarposexternal.pinpad.PINPadOperationResult;

public class PINPadOperationResultImpl implements PINPadOperationResult {

    private int resultCode;
    private byte[] PINBlock = null;

    protected void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    protected void setPINBlock(byte[] PINBlock) {
        this.PINBlock = PINBlock;
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] getEncryptedPINBlock() {
        return PINBlock;
    }
}
