/*
 * Returns the fixed constant 1 as the Java SDK version code.
 */
package com.unionpay.cloudpos.wizarposexternal.util;

public class JavaSDKVersion {
	private static final int JAVA_SDK_VERSION_CODE = 1;

	public static int getJavaSDKVersionCode(){
		return JAVA_SDK_VERSION_CODE;
	}
}
