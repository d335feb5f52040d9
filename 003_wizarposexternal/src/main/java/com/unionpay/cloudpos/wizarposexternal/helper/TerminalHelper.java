/*
 * Maps the detected model to a small terminal-type number by testing SystemUtil's model checks in
 * a fixed order.
 */
package com.unionpay.cloudpos.wizarposexternal.helper;

import com.unionpay.cloudpos.wizarposexternal.util.SystemUtil;

public class TerminalHelper {

	/**
	 * 1 Q1, 2 WizarPOS 1, 3 WizarPAD, 0 any other terminal (AbstractDevice's DEVICE_TYPE_*
	 * values). Types 0 and 3 have an external PIN pad.
	 */
	public static int getTerminalType() {
		// Q1 is tested first, so a model that matches several checks gets the earliest type.
		if (SystemUtil.isModelQ1()) {
			return 1;
		} else if (SystemUtil.isModelWizarpos()) {
			return 2;
		} else if (SystemUtil.isModelWizarpad()) {
			return 3;
		}
		return 0;
	}
}
