/*
 * Implements the card reader spec interface without adding any members.
 */
package com.unionpay.cloudpos.wizarposexternal.idcardreader.impl;

import com.unionpay.cloudpos.wizarposexternal.idcardreader.IDCardReaderDeviceSpec;

public class IDCardReaderDeviceSpecImpl implements IDCardReaderDeviceSpec {

}
