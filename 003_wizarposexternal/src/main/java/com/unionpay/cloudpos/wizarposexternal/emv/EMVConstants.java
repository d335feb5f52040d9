package com.unionpay.cloudpos.wizarposexternal.emv;

/**
 * Implemented by the EMV classes for constants they share; the code needs none here so far.
 */
public interface EMVConstants {
}
