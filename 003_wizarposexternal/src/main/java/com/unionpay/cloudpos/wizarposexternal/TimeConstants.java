package com.unionpay.cloudpos.wizarposexternal;

/**
 * Time-outs are given in milliseconds; -1 waits without limit.
 */
public interface TimeConstants {
}
