/*
 * Maps the device name strings returned by listDevices to device and spec objects. getDevice
 * returns the shared instance from each device class's getInstance, except for emv, which gets a
 * new EMVDeviceImpl on every call. For the pinpad, it chooses the extended implementation only
 * when the extension interface class can be loaded at run time. getDeviceSpec builds a new spec
 * object on each call. Both lookups compare names exactly and return null for any name they do not
 * match, and a null name throws NullPointerException.
 */
package com.unionpay.cloudpos.wizarposexternal.impl;

import android.content.Context;
import android.util.Log;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceSpec;
import com.unionpay.cloudpos.wizarposexternal.POSTerminal;
import com.unionpay.cloudpos.wizarposexternal.TerminalSpec;
import com.unionpay.cloudpos.wizarposexternal.cashdrawer.impl.CashDrawerDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.cashdrawer.impl.CashDrawerDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.TerminalSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.emv.impl.EMVDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.fingerprint.impl.FingerprintDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.fingerprint.impl.FingerprintDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.hsm.impl.HSMDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.hsm.impl.HSMDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.impl.IDCardReaderDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.idcardreader.impl.IDCardReaderDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.led.impl.LEDDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.led.impl.LEDDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.msr.impl.MSRDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.msr.impl.MSRDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.pinpad.impl.PINPadDeviceExtImpl;
import com.unionpay.cloudpos.wizarposexternal.pinpad.impl.PINPadDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.pinpad.impl.PINPadDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.printer.impl.PrinterDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.printer.impl.PrinterDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl.RFCardReaderDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl.RFCardReaderDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.secondarydisplay.impl.SecondaryDisplayDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.secondarydisplay.impl.SecondaryDisplayDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.serialport.impl.SerialPortDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.serialport.impl.SerialPortDeviceSpecImpl;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.impl.SmartCardReaderDeviceImpl;
import com.unionpay.cloudpos.wizarposexternal.smartcardreader.impl.SmartCardReaderDeviceSpecImpl;

public class POSTerminalImpl extends POSTerminal {

	private static final String TAG = POSTerminal.class.getSimpleName();


	@Override
	public TerminalSpec getTerminalSpec() {
		// The local variable always starts as null, so every call returns a new TerminalSpecImpl.
		TerminalSpec terminalSpec = null;
		if(terminalSpec == null){
			terminalSpec = new TerminalSpecImpl();
		}
		return terminalSpec;
	}

	@Override
	public String[] listDevices() {
		// Only these names pass isDeviceExist; they are the names getDevice serves.
		String[] arryDevice = { "cloudpos.device.cashdrawer",
				"cloudpos.device.hsm", "cloudpos.device.idcardreader",
				"cloudpos.device.led", "cloudpos.device.msr",
				"cloudpos.device.pinpad", "cloudpos.device.printer",
				"cloudpos.device.rfcardreader",
				"cloudpos.device.secondarydisplay",
				"cloudpos.device.serialport",
				"cloudpos.device.smartcardreader",
				"cloudpos.device.fingerprint",
				"cloudpos.device.emv", };
		return arryDevice;
	}

	@Override
	public boolean isDeviceExist(String deviceName) {
		// The check is exact and case-sensitive. A name with different case or extra spaces
		// returns false.
		for (String mDeviceName : this.listDevices()) {
			if (deviceName.equals(mDeviceName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Device getDevice(String deviceName) {
		// Every request is logged at debug level, including names that match nothing and return
		// null.
		Log.d(TAG, "getDevice:" + deviceName);
		Device device = null;
		if (deviceName.equals("cloudpos.device.cashdrawer")) {
			device = CashDrawerDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.hsm")) {
			device = HSMDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.idcardreader")) {
			device = IDCardReaderDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.led")) {
			device = LEDDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.msr")) {
			device = MSRDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.pinpad")) {
			// Class.forName decides which pinpad to return. If the class is found, getInstance_2
			// supplies the extended pinpad. If loading throws, the failure is logged and the plain
			// pinpad is returned.
			Class<?> extPINPadInterface = null;
			try {
				extPINPadInterface = Class
						.forName("com.unionpay.cloudpos.ext.pinpad.PINPadDeviceExt");
			} catch (Exception e) {
				Log.d(TAG, "不存在cloudposSDKInterfaceExtension.");
			}

			if (extPINPadInterface == null) {
				device = PINPadDeviceImpl.getInstance();
			} else {
				device = PINPadDeviceExtImpl.getInstance_2();
			}
		} else if (deviceName.equals("cloudpos.device.printer")) {
			device = PrinterDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.rfcardreader")) {
			device = RFCardReaderDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.secondarydisplay")) {
			device = SecondaryDisplayDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.serialport")) {
			device = SerialPortDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.smartcardreader")) {
			device = SmartCardReaderDeviceImpl.getInstance();
		} else if (deviceName.equals("cloudpos.device.fingerprint")) {
			device = FingerprintDeviceImpl.getInstance();
		} else if(deviceName.equals("cloudpos.device.emv")) {
			// Unlike the other devices, emv gets a new object on every call, so callers do not
			// share its state.
			device = new EMVDeviceImpl();
		}
		return device;
	}

	@Override
	public DeviceSpec getDeviceSpec(String deviceName) {
		// Has no branch for cloudpos.device.emv, so that listed name returns a null spec.
		DeviceSpec deviceSpec = null;
		if (deviceName.equals("cloudpos.device.cashdrawer")) {
			deviceSpec = new CashDrawerDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.hsm")) {
			deviceSpec = new HSMDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.idcardreader")) {
			deviceSpec = new IDCardReaderDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.led")) {
			deviceSpec = new LEDDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.msr")) {
			deviceSpec = new MSRDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.pinpad")) {
			deviceSpec = new PINPadDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.printer")) {
			deviceSpec = new PrinterDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.rfcardreader")) {
			deviceSpec = new RFCardReaderDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.secondarydisplay")) {
			deviceSpec = new SecondaryDisplayDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.serialport")) {
			deviceSpec = new SerialPortDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.smartcardreader")) {
			deviceSpec = new SmartCardReaderDeviceSpecImpl();
		} else if (deviceName.equals("cloudpos.device.fingerprint")) {
			deviceSpec = new FingerprintDeviceSpecImpl();
		}
		return deviceSpec;
	}
	

	/**
	 * Reads androidContext, a static field that this class does not declare itself. It returns
	 * whatever value that field currently holds.
	 */
	public static Context getAndoridContext() {
		return androidContext;
	}

}
