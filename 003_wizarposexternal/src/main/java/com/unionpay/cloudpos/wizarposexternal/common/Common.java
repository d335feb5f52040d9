/*
 * Static helpers: millisecond-to-second rounding, membership tests on int arrays, and a normalized
 * device model string read from a system property.
 */
package com.unionpay.cloudpos.wizarposexternal.common;

import android.util.Log;

public class Common {
	
	/**
	 * Rounds up: 2500 gives 2 plus remainder 500, so 3; 2000 gives exactly 2.
	 */
	public static int getTimes(int _ms){
		int times = _ms/1000;
		int leftTime = _ms%1000;
		if(leftTime > 0)
			times ++;
		return times;
	}
	
	public static boolean isInner(int code, int[] codes){
		for (int i : codes) {
			if(code == i)
				return true;
		}
		return false;
	}
	
	public static boolean isOpened(int[] states){
		for (int i : states) {
			if(i == 0x01)
				return true;
		}
		return false;
	}
	
	public static String getModel() {
	    String str = SystemProperties.getSystemPropertie("ro.product.model");
	    str = str.trim();
	    str = str.replace(" ", "_");
	    str = str.toUpperCase();
	    Log.e("model",str);
	    return str;
	}
	
}
