/*
 * Answers TerminalSpec by delegation. The model comes from SystemUtil and the SDK version code
 * from JavaSDKVersion; both are fetched again on each call and nothing is cached.
 */
package com.unionpay.cloudpos.wizarposexternal.cloudpos.impl;

import com.unionpay.cloudpos.wizarposexternal.TerminalSpec;
import com.unionpay.cloudpos.wizarposexternal.util.JavaSDKVersion;
import com.unionpay.cloudpos.wizarposexternal.util.SystemUtil;

public class TerminalSpecImpl implements TerminalSpec {

	@Override
	public String getModel() {
		return SystemUtil.getSystemModel();
	}

	@Override
	public int getJavaSDKVersionCode() {
		return JavaSDKVersion.getJavaSDKVersionCode();
	}
}
