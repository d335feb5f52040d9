/*
 * Reports the terminal's model string and its SDK version code.
 */
package com.unionpay.cloudpos.wizarposexternal;

/**
 * Facts about the terminal itself.
 */
public interface TerminalSpec {

	String getModel();

	int getJavaSDKVersionCode();
}
