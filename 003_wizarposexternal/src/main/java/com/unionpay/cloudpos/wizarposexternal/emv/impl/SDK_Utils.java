/*
 * Moves EMV configuration and transaction data between byte formats and the EMV kernel.
 * getEMVParamInfo and getCAPKParamInfo decode tagged byte blocks into AIDTable and CAPKTable
 * objects. initEMV pushes the transaction held in EMVKernelInterface.sEMVTransData into the kernel
 * in a fixed order after its initialize call, and onCardEvent updates kernel card state and closes
 * readers. The class keeps no state of its own and works through static members of
 * EMVKernelInterface.
 */
package com.unionpay.cloudpos.wizarposexternal.emv.impl;

import android.util.Log;

import com.cloudpos.jniinterface.EMVKernelInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVConstants;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.AIDTable;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.AppUtil;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.CAPKTable;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.EmvByteUtil;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.EmvStringUtil;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.NumberUtil;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.UtilityTLV;

public class SDK_Utils implements EMVConstants{
	/**
	 * Reader event codes handled by onCardEvent: 0 takes the insert path, and 1, 9 and 10 share
	 * the close path.
	 */
	static final int SMART_CARD_EVENT_INSERT_CARD = 0;
	static final int SMART_CARD_EVENT_REMOVE_CARD = 1;
	static final int SMART_CARD_EVENT_POWERON_ERROR = 9;
	static final int SMART_CARD_EVENT_CONTALESS_HAVE_MORE_CARD = 10;
	
	static final byte STATUS_ERROR = 0;
	static final byte STATUS_CONTINUE = 1;
	static final byte STATUS_COMPLETION = 2;
	
	static final byte EMV_TRANS_CARD_RECORD = 0x0a;
	
	static final byte EMV_TRANS_LOAD_RECORD = 0x0c;
    
    /**
     * Walks the entries into an AIDTable and skips unknown tags by their length. The input must
     * end on an entry boundary, because a truncated entry reads past the array and throws.
     */
    public static AIDTable getEMVParamInfo(byte[] tmpdata) {
        AIDTable theAidTable = new AIDTable();
        
        // Shifts the input one byte right so parsing starts at index 1; byte 0 stays zero and is
        // never read, since the first tag byte is at index 1.
        byte[] data = new byte[tmpdata.length + 1];
        System.arraycopy(tmpdata, 0, data, 1, tmpdata.length);

        int index = 1;

        int valueIndex;
        int tagInt;

        // each entry: 2-byte tag, 1-byte length, value
        while (index < data.length) {

            // Example: at index 1 with bytes 9F 1B 04 and four value bytes, tagInt is 0x9F1B, the
            // length sits at index 3, the value spans 4 to 7, and the next entry begins at 8.
            valueIndex = index + 2 + 1;
            tagInt = (data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF);

            switch (tagInt) {
                case 0x9F06:
                    theAidTable.setAid(EmvByteUtil.arrayToHexStr(data, valueIndex, data[valueIndex - 1]));
                    break;
                // Both tags fill the same version field, so if both appear the later one wins.
                case 0x9F08:
                case 0x9F09:
                    theAidTable.setAppVersionNumber(EmvByteUtil.arrayToHexStr(data, valueIndex, data[valueIndex - 1]));
                    break;
                case 0x9F1B:
                    byte[] floorLimitBytes = new byte[data[valueIndex - 1]];
                    System.arraycopy(data, valueIndex, floorLimitBytes, 0, floorLimitBytes.length);
                    theAidTable.setTermFloorLimit(NumberUtil.byte4ToInt(floorLimitBytes));
                    break;
                case 0xDF01:
                    // One-byte settings such as this read only the first value byte, whatever the
                    // length says; the length still drives the skip below.
                    theAidTable.setNeedCompleteMatching(data[valueIndex]);
                    break;
                case 0xDF11:
                    theAidTable.setTACDefault(EmvByteUtil.arrayToHexStr(data, valueIndex, data[valueIndex - 1]));
                    break;
                case 0xDF12:
                    theAidTable.setTACOnline(EmvByteUtil.arrayToHexStr(data, valueIndex, data[valueIndex - 1]));
                    break;
                case 0xDF13:
                    theAidTable.setTACDenial(EmvByteUtil.arrayToHexStr(data, valueIndex, data[valueIndex - 1]));
                    break;
                case 0xDF14:
                	theAidTable.setDefaultDDOL(EmvByteUtil.arrayToHexStr(data, valueIndex, data[valueIndex - 1]));
                	break;
                case 0xDF15:
                	byte[] thresholdBytes = new byte[data[valueIndex - 1]];
                    System.arraycopy(data, valueIndex, thresholdBytes, 0, thresholdBytes.length);
                    theAidTable.setThresholdValue(NumberUtil.byte4ToInt(thresholdBytes));
                    break;
                case 0xDF16:
                	theAidTable.setMaxTargetPercentage(data[valueIndex]);
                    break;
                case 0xDF17:
                	theAidTable.setTargetPercentage(data[valueIndex]);
                    break;
                case 0xDF18:
                	theAidTable.setSupportOnlinePin(data[valueIndex]);
                    break;
                case 0xDF19:
                	byte[] contactlessFloorLimitBcd = new byte[data[valueIndex - 1]];
                    System.arraycopy(data, valueIndex, contactlessFloorLimitBcd, 0, contactlessFloorLimitBcd.length);
                    // Amount tags 0xDF19, 0xDF20, 0xDF21 and 0x9F7B go through AppUtil.toAmount,
                    // while 0x9F1B and 0xDF15 go through NumberUtil.byte4ToInt.
                    theAidTable.setContactlessFloorLimit(AppUtil.toAmount(contactlessFloorLimitBcd));
                    break;
                case 0xDF20:
                	byte[] contactlessLimitBcd = new byte[data[valueIndex - 1]];
                    System.arraycopy(data, valueIndex, contactlessLimitBcd, 0, contactlessLimitBcd.length);
                    theAidTable.setContactlessLimit(AppUtil.toAmount(contactlessLimitBcd));
                    break;
                case 0xDF21:
                	byte[] cvmLimitBcd = new byte[data[valueIndex - 1]];
                    System.arraycopy(data, valueIndex, cvmLimitBcd, 0, cvmLimitBcd.length);
                    theAidTable.setCvmLimit(AppUtil.toAmount(cvmLimitBcd));
                    break;
                case 0x9F7B:
                	byte[] upcashLimitBcd = new byte[data[valueIndex - 1]];
                	System.arraycopy(data, valueIndex, upcashLimitBcd, 0, upcashLimitBcd.length);
                	theAidTable.setUpcashTransLimit(AppUtil.toAmount(upcashLimitBcd));
                	break;  
                default:
                    break;
            }
            // Advances past the value for every tag, matched or not, so each case only reads and
            // never moves the index.
            index = valueIndex + data[valueIndex - 1];
        }
        // Applied after parsing on every call, so these fields never come from the input bytes.
        theAidTable.setTransReferCurrencyCode("0156");
        theAidTable.setTransReferCurrencyExponent((byte) 0x02);
        theAidTable.setDefaultTDOL("");
        theAidTable.setAppPreferredName("");
        theAidTable.setAppLabel("");
        return theAidTable;
    }
    
    /**
     * Fills a CAPKTable by looking up each field's two-byte tag through UtilityTLV.getTlvData
     * rather than walking the block in sequence.
     */
    public static CAPKTable getCAPKParamInfo(byte[] data) {
        CAPKTable theCapkTable = new CAPKTable();

        byte[] tlvData = new byte[data.length];
        byte[] tmpData;
        
        System.arraycopy(data, 0, tlvData, 0, tlvData.length);
        tmpData = UtilityTLV.getTlvData(tlvData, new byte[]{(byte)0xdf, 0x02});
        theCapkTable.setModul(EmvByteUtil.arrayToHexStr(tmpData));
        tmpData = UtilityTLV.getTlvData(tlvData, new byte[]{(byte)0x9f, 0x06});
        theCapkTable.setRID(EmvByteUtil.arrayToHexStr(tmpData));
        tmpData = UtilityTLV.getTlvData(tlvData, new byte[]{(byte)0x9f, 0x22});
        // Index, hash and algorithm fields take the first byte of their value, so each of those
        // lookups must return at least one byte.
        theCapkTable.setCapki(tmpData[0]);
        tmpData = UtilityTLV.getTlvData(tlvData, new byte[]{(byte)0xdf, 0x05});
        // Expiry accepts two encodings: 4 bytes rendered as hex text, or 8 bytes taken as
        // characters in the platform charset; any other length leaves expiry unset.
        if(tmpData.length == 4) {
            theCapkTable.setExpiry(EmvStringUtil.toHexString(tmpData));
        } else if (tmpData.length == 8) {
            theCapkTable.setExpiry(new String(tmpData));
        }
        tmpData = UtilityTLV.getTlvData(tlvData, new byte[]{(byte)0xdf, 0x06});
        theCapkTable.setHashIndex(tmpData[0]);
        tmpData = UtilityTLV.getTlvData(tlvData, new byte[]{(byte)0xdf, 0x07});
        theCapkTable.setArithIndex(tmpData[0]);
        tmpData = UtilityTLV.getTlvData(tlvData, new byte[]{(byte)0xdf, 0x04});
        theCapkTable.setExponent(EmvByteUtil.arrayToHexStr(tmpData));
        tmpData = UtilityTLV.getTlvData(tlvData, new byte[]{(byte)0xdf, 0x03});
        theCapkTable.setChecksum(EmvByteUtil.arrayToHexStr(tmpData));
        
        return theCapkTable;
    }
    
    /**
     * A step that throws fails the setup with -7 and leaves needInit set, so the next process
     * call runs it again.
     */
    public static void initEMV() throws DeviceException {
        try {
            // Cleared first, so only a run that reaches the end leaves it false.
            EMVKernelInterface.needInit = false;
        	
            EMVKernelInterface.emv_trans_initialize();
            
            EMVKernelInterface.emv_set_fastest_qpboc_process(0);

            // Shifts the channel by one for the kernel: channel 0 is sent as 1 and channel 1 as 2.
            EMVKernelInterface.emv_set_kernel_type((byte) (EMVKernelInterface.sEMVTransData.getChannelType() + 1));

            // Missing terminal parameters become an exception, so they fail the setup the same way
            // a kernel error does.
            if(EMVKernelInterface.termInfoByte != null) {
                EMVKernelInterface.emv_terminal_param_set(EMVKernelInterface.termInfoByte);
            } else {
                throw new Exception("emv_terminal_param_set(null)");
            }

            setEMVTransAmount((int) EMVKernelInterface.sEMVTransData.getAmount());
                
            // Takes characters 2 to 7 of the date, packed into 3 bytes; a date string shorter than
            // 8 characters throws, and the catch turns that into -7.
            EMVKernelInterface.emv_set_tag_data(0x9A, EmvStringUtil.hexString2bytes(EMVKernelInterface.sEMVTransData.getTransDate().substring(2, 8)), 3);

            // The length argument is fixed at 3, so the time string is expected to convert to
            // three bytes.
            EMVKernelInterface.emv_set_tag_data(0x9F21, EmvStringUtil.hexString2bytes(EMVKernelInterface.sEMVTransData.getTransTime()), 3);

            EMVKernelInterface.emv_set_trans_type(EMVKernelInterface.sEMVTransData.getTransType());

            // Only this transaction type sets the upcash-load flag; nothing here clears it for
            // other types.
            if(EMVKernelInterface.sEMVTransData.getTransType() == 0x60) {
                EMVKernelInterface.isUpcashLoad = true;
            }

            EMVKernelInterface.emv_set_force_online(EMVKernelInterface.sEMVTransData.isForceOnline() ? 1:0);
		} catch (Exception e) {
			EMVKernelInterface.needInit = true;
			throw new DeviceException(-7, "initEMV error");
		}
	}

	/**
	 * Sends the amount as ASCII decimal digits plus a trailing zero byte: 1234 becomes the five
	 * bytes '1','2','3','4',0.
	 */
	private static void setEMVTransAmount(int iAmt) {
        byte[] src = Integer.toString(iAmt).getBytes();
        byte[] bAmt = new byte[src.length + 1];
        System.arraycopy(src, 0, bAmt, 0, src.length);
        EMVKernelInterface.emv_set_trans_amount(bAmt);
    }
	
	/**
	 * On insertion, records the card in the kernel and closes the reader the card is not using. On
	 * removal, a power-on error or several contactless cards, closes the session and every reader,
	 * but only if the session is open.
	 */
	public static void onCardEvent(int eventType) {
	    int cardType = -1;
	    Log.i("onCardEvent", "onCardEvent,eventType = " + eventType);
		switch (eventType) {
			case SMART_CARD_EVENT_INSERT_CARD:
			    EMVKernelInterface.GetCard();
			    // Kernel card type 1 becomes 0 and type 2 becomes 1; any other type closes no
			    // reader.
			    cardType = EMVKernelInterface.get_card_type() - 1;
			    switch(cardType) {
    			    case 0:
                        Log.i("EMV_SDK", "EMV_Close_reader:2");
                        EMVKernelInterface.close_reader(2);//contact card: close the contactless reader
    			        break;
    			    case 1:
                        Log.i("EMV_SDK", "EMV_Close_reader 1");
    			        EMVKernelInterface.close_reader(1);//contactless card: close the contact reader
    			        break;
    			    default:
    			        cardType = -1;
    			        break;
			    }
				break;
			case SMART_CARD_EVENT_REMOVE_CARD:
			case SMART_CARD_EVENT_POWERON_ERROR:
			case SMART_CARD_EVENT_CONTALESS_HAVE_MORE_CARD:
			    Log.i("onCardEvent", "onCardEvent,eventType=" + eventType);
			    Log.i("onCardEvent", "isOpened=" + EMVKernelInterface.isOpened());
			    // Skipped when the session is already closed, so a repeated removal event does
			    // nothing.
			    if(EMVKernelInterface.isOpened()) {
			        EMVKernelInterface.Closed();
			        EMVKernelInterface.close_reader(0);//close all
			    }
				break;
			default:
				break;
		}
		
    }
	
	/**
	 * Step codes and outcome codes share small values, so 1 is both EMV_CANDIDATE_LIST and
	 * APPROVE_OFFLINE; a caller must know which group a value belongs to.
	 */
	public interface EMVConstant{
        byte EMV_CANDIDATE_LIST = 1;
        
        byte EMV_READ_APP_DATA = 3;

        byte EMV_DATA_AUTH = 4;

        byte EMV_OFFLINE_PIN = 5;

        byte EMV_ONLINE_ENC_PIN = 6;

        byte EMV_PIN_BYPASS_CONFIRM = 7;

        byte EMV_PROCESS_ONLINE = 8;

        byte EMV_ID_CHECK = 9;

        byte APPROVE_OFFLINE = 1;

        byte APPROVE_ONLINE = 2;

        byte DECLINE_OFFLINE = 3;

        byte DECLINE_ONLINE = 4;
	}
}
