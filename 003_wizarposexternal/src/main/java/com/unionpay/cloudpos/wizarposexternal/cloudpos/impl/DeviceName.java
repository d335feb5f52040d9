/*
 * Constant identifiers in the "cloudpos.device." namespace, one per peripheral type, such as MSR,
 * HSM, printer, PIN pad, card readers, serial port, LED, cash drawer, secondary display,
 * fingerprint and EMV. The class holds only these strings and has no behavior.
 */
package com.unionpay.cloudpos.wizarposexternal.cloudpos.impl;

public class DeviceName {
public static final String MSR= "cloudpos.device.msr";
public static final String HSM= "cloudpos.device.hsm";
public static final String RF_CARD_READER = "cloudpos.device.rfcardreader";
public static final String ID_CARD_READER = "cloudpos.device.idcardreader";
public static final String PRINTER = "cloudpos.device.printer";
public static final String PINPAD = "cloudpos.device.pinpad";
public static final String SMARTCARD_READER = "cloudpos.device.smartcardreader";
public static final String SERIALPORT = "cloudpos.device.serialport";
public static final String LED = "cloudpos.device.led";
public static final String CASH_DRAWER = "cloudpos.device.cashdrawer";
public static final String SECONDARY_DISPLAY = "cloudpos.device.secondarydisplay";
public static final String FINGERPRINT = "cloudpos.device.fingerprint";
public static final String EMV = "cloudpos.device.emv";
}
