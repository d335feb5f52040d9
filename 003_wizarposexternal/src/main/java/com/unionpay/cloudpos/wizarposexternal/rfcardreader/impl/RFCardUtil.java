package com.unionpay.cloudpos.wizarposexternal.rfcardreader.impl;

import android.util.Log;

import java.util.Arrays;

public class RFCardUtil {
	// The card ID follows the first three bytes of the event data.
	public static byte[] getCardID(byte[] eventData){
		byte[] cardID = null;
		Log.d("ATSLength","eventData.length = "+(eventData == null ? "null" : String.valueOf(eventData.length)));
		// Returns null for null data or data of three bytes or fewer, so an empty ID is never
		// returned. For example, 5 bytes of event data give a 2-byte ID.
		if(eventData != null&&eventData.length>3){
			cardID = Arrays.copyOfRange(eventData,3,eventData.length);
		}
		return cardID;
	}
}
