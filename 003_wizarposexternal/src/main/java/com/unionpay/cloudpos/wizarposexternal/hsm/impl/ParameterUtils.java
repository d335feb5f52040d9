package com.unionpay.cloudpos.wizarposexternal.hsm.impl;

import android.util.Log;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;

import javax.security.auth.x500.X500Principal;

/**
 * Argument checks for the HSM calls. Each throws DeviceException(-7) on a rejected value and
 * otherwise returns true.
 */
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
	
	public static boolean checkAlgorithmKeySize(int algorithm) throws DeviceException {
		// Only a key size of 2048 passes.
		if (algorithm != 2048) {
			throw new DeviceException(-7);
		}
		return true;
	}

	public static boolean checkAlias(String alias) throws DeviceException {
		// Rejects null and empty aliases; whitespace-only aliases pass.
		if (alias == null || alias.equals("")) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkBuff(byte[] buff) throws DeviceException {
		// Null is rejected, but an empty array passes.
		if (buff == null) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkCertFormat(int certFormat) throws DeviceException {
		if (certFormat != 0) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkRootCertType(int certType) throws DeviceException {
		if (certType != 3 && certType != 4 && certType != 1) {
			throw new DeviceException(-7);
		}
		return true;
	}
	
	public static boolean checkCertType(int certType) throws DeviceException {
		// Accepts types 1 to 4, whereas checkRootCertType excludes 2.
		if (certType != 3 && certType != 2 && certType != 4 && certType != 1) {
			throw new DeviceException(-7);
		}
		return true;
	}

	// Returns the CN value of the subject's distinguished name
	public static String checkX500PrincipalForCN(X500Principal subject) throws DeviceException {
		// A null subject fails with NullPointerException, not DeviceException. A part counts only
		// if it splits into exactly two pieces on '=', so "CN=pos,O=x" gives "pos", while a CN
		// value containing ',' or '=' is cut or skipped.
		String principal = new String(subject.getName());
		Log.d("principal", "principal" + principal);
		String[] tmps = principal.split(",");
		String cn = null;
		if (tmps.length > 0) {
			for (String tmp : tmps) {
				String[] subTmps = tmp.split("=");
				if (subTmps.length == 2) {
					String subT = subTmps[0].toUpperCase();
					if (subT.equals("CN")) {
						cn = subTmps[1];
						Log.d("principal", "cn" + cn);
						return cn;
					}
				}
			}
		}
		// Reached when no part has the key CN in any letter case.
		throw new DeviceException(-7,
				"no common name!");
	}
}
