/*
 * Entry point for apps. It stores the app's Context in a static field and hands out a
 * POSTerminalImpl, through which devices, device specs and the terminal spec are looked up by
 * name.
 */
package com.unionpay.cloudpos.wizarposexternal;

import android.content.Context;

import com.unionpay.cloudpos.wizarposexternal.impl.POSTerminalImpl;

/**
 * The start for apps: POSTerminal.getInstance(context).getDevice("cloudpos.device.…").
 */
public abstract class POSTerminal {

	/**
	 * Shared across all instances, and each getInstance call overwrites it, so the context passed
	 * last is the one every device sees.
	 */
	protected static Context androidContext;

	/**
	 * Keeps the app's context for the devices that need it and returns the terminal.
	 */
	public static POSTerminal getInstance(Context context) {
		androidContext = context;
		// A new impl is built on every call; no instance is cached.
		return new POSTerminalImpl();
	}

	public abstract TerminalSpec getTerminalSpec();

	public abstract String[] listDevices();

	public abstract boolean isDeviceExist(String deviceName);

	public abstract Device getDevice(String deviceName);

	public abstract DeviceSpec getDeviceSpec(String deviceName);
}
