/*
 * Static argument checks for the HSM operations. Each returns true when the value is acceptable
 * and otherwise throws DeviceException(-7). The accepted sets are narrow: algorithm 1 only, key
 * size 2048 only, PEM as the only certificate format, and a fixed list of certificate types.
 */
package com.unionpay.cloudpos.wizarposexternal.hsm.impl;

import android.util.Log;

import com.unionpay.cloudpos.hsm.HSMDevice;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;

import javax.security.auth.x500.X500Principal;

public class ParameterUtils {

	public static boolean checkLengthByInt(int length) throws DeviceException {
		if (length < 1) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkAlgorithm(int algorithm) throws DeviceException {
		if (algorithm != 1) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkAlgorithmKeySize(int keySize) throws DeviceException {
		if (keySize != 2048) {
			throw new DeviceException(-7);
		}
		return true;
	}

	public static boolean checkAlias(String alias) throws DeviceException {
		// Both null and empty aliases are rejected; an alias of only spaces passes.
		if (alias == null || alias.equals("")) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkBuff(byte[] buff) throws DeviceException {
		// Only null is rejected, so an empty array passes.
		if (buff == null) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkCertFormat(int certFormat) throws DeviceException {
		if (certFormat != HSMDevice.CERT_FORMAT_PEM) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkRootCertType(int certType) throws DeviceException {
		// Root certificates exclude CERT_TYPE_PUBLIC_KEY, which checkCertType accepts.
		if (certType != HSMDevice.CERT_TYPE_APP_ROOT && certType != HSMDevice.CERT_TYPE_COMM_ROOT && certType != HSMDevice.CERT_TYPE_TERMINAL_OWNER) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkCertType(int certType) throws DeviceException {
		if (certType != HSMDevice.CERT_TYPE_APP_ROOT && certType != HSMDevice.CERT_TYPE_PUBLIC_KEY && certType != HSMDevice.CERT_TYPE_COMM_ROOT && certType != HSMDevice.CERT_TYPE_TERMINAL_OWNER) {
			throw new DeviceException(-7);
		}
		return true;
	}

	// Returns the CN value of the subject's distinguished name
	public static String checkX500PrincipalForCN(X500Principal subject) throws DeviceException {
		// X500Principal.getName returns the name in RFC 2253 form.
		String principal = new String(subject.getName());
		Log.d("principal", "principal" + principal);
		// The name is split on ',' and then on '=', and the first part whose key upper-cases to CN
		// wins, so "CN=Pos01,O=Bank" gives "Pos01". A part whose value holds '=' splits into more
		// than two pieces and is skipped.
		String[] parts = principal.split(",");
		String cn = null;
		if (parts.length > 0) {
			for (String part : parts) {
				String[] keyAndValue = part.split("=");
				if (keyAndValue.length == 2) {
					String key = keyAndValue[0].toUpperCase();
					if (key.equals("CN")) {
						cn = keyAndValue[1];
						Log.d("principal", "cn" + cn);
						return cn;
					}
				}
			}
		}
		throw new DeviceException(-7,
				"no common name!");
	}
}
