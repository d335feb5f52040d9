/*
 * Tracks one process-wide EMV session in static fields: a state byte and three transaction flags.
 * Opened clears every flag, GetCard moves to state 2, and isOpened counts any nonzero state, card
 * detected included, as open.
 */
package com.unionpay.cloudpos.wizarposexternal.emv.impl;

import android.util.Log;

import com.unionpay.cloudpos.wizarposexternal.emv.EMVConstants;

public class DeviceService implements EMVConstants {
	
    // 0: closed, 1: opened, 2: card detected
    protected static byte state = 0;
    
    protected static boolean isConfirmedCard = false;
    
    protected static boolean isUpcashLoad = false;
    
    protected static boolean isPinInputed = false;
	
    public static byte getState() {
        return state;
    }
    
    public static void Opened() {
        Log.d("EMV_SDK", "EmvKernal Opened");
    	state = 1;
    	isConfirmedCard = false;
    	isUpcashLoad = false;
    	isPinInputed = false;
    }
    
    /**
     * Clears only the card-confirmed flag; the upcash and PIN flags keep their values until the
     * next Opened.
     */
    public static void Closed() {
        Log.d("EMV_SDK", "EmvKernal Closed");
    	state = 0;
    	isConfirmedCard = false;
    }
    
    public static void GetCard() {
    	state = 2;
    }
    
    public static boolean isOpened() {
        if(state != 0) {
            return true;
        }
        return false;
    }
    
    public static boolean isGettedCard() {
        if(state == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * No range check: a value outside 0 to 2 still counts as opened but not as card detected.
     */
    public static void setState(byte _state) {
        state = _state;
    }
}
