/*
 * Collects one application's EMV terminal parameters in a tag-keyed map and serializes them with
 * UtilityTLV.build. String setters go through hex or text, which store the bytes or drop the tag
 * when the string is null or empty. Amount setters become 12 decimal digits packed as BCD, and
 * byte setters store one byte. The LinkedHashMap keeps first-insertion order, so the TLV lists
 * tags in the order they were first set, and setting a tag again replaces its value in place.
 */
package com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The terminal's parameters for one application (AID), as the kernel takes them.
 * getDataBuffer() gives them as BER-TLV (see UtilityTLV): 9F06 AID, 9F09 application version,
 * 9F1B floor limit (4 bytes binary), DF01 complete match needed (1 byte), DF11/DF12/DF13 TAC
 * default/online/denial, DF14 default DDOL, 97 default TDOL, DF15 threshold (4 bytes binary),
 * DF16 maximum target percentage, DF17 target percentage, DF18 online PIN supported (1 byte
 * each), DF19 contactless floor limit, DF20 contactless limit, DF21 CVM limit, 9F7B electronic
 * cash limit (6 bytes BCD each), 9F3C reference currency (2 bytes BCD), 9F3D its exponent,
 * 9F12 preferred name, 50 label. Fields never set, or set empty, are left out.
 */
public class AIDTable {

	private final Map<Integer, byte[]> fields = new LinkedHashMap<Integer, byte[]>();

	/**
	 * Removing on empty keeps a cleared field out of the output instead of writing a zero-length
	 * entry.
	 */
	private void hex(int tag, String hex) {
		if (hex != null && hex.length() > 0) {
			fields.put(tag, EmvStringUtil.hexString2bytes(hex));
		} else {
			fields.remove(tag);
		}
	}

	private void text(int tag, String s) {
		if (s != null && s.length() > 0) {
			// getBytes uses the platform default charset, so for non-ASCII names the byte count
			// can differ from the character count.
			fields.put(tag, s.getBytes());
		} else {
			fields.remove(tag);
		}
	}

	private void amount(int tag, int v) {
		// 2000 becomes "000000002000" and packs to 00 00 00 00 20 00. A negative v keeps its minus
		// sign, and hexString2bytes then throws on it.
		hex(tag, EmvStringUtil.fillZero(Integer.toString(v), 12));
	}

	public void setAid(String aid) { hex(0x9F06, aid); }
	public void setAppVersionNumber(String v) { hex(0x9F09, v); }
	/**
	 * Stored as four big-endian binary bytes, unlike the BCD amounts below; 5000 gives 00 00 13
	 * 88.
	 */
	public void setTermFloorLimit(int v) { fields.put(0x9F1B, NumberUtil.intToByte4(v)); }
	public void setNeedCompleteMatching(byte v) { fields.put(0xDF01, new byte[] { v }); }
	public void setTACDefault(String v) { hex(0xDF11, v); }
	public void setTACOnline(String v) { hex(0xDF12, v); }
	public void setTACDenial(String v) { hex(0xDF13, v); }
	public void setDefaultDDOL(String v) { hex(0xDF14, v); }
	public void setDefaultTDOL(String v) { hex(0x97, v); }
	public void setThresholdValue(int v) { fields.put(0xDF15, NumberUtil.intToByte4(v)); }
	public void setMaxTargetPercentage(byte v) { fields.put(0xDF16, new byte[] { v }); }
	public void setTargetPercentage(byte v) { fields.put(0xDF17, new byte[] { v }); }
	public void setSupportOnlinePin(byte v) { fields.put(0xDF18, new byte[] { v }); }
	public void setContactlessFloorLimit(int v) { amount(0xDF19, v); }
	public void setContactlessLimit(int v) { amount(0xDF20, v); }
	public void setCvmLimit(int v) { amount(0xDF21, v); }
	public void setUpcashTransLimit(int v) { amount(0x9F7B, v); }
	/**
	 * Pads a code such as "156" to "0156", which packs to the two BCD bytes 01 56.
	 */
	public void setTransReferCurrencyCode(String v) { hex(0x9F3C, EmvStringUtil.fillZero(v, 4)); }
	public void setTransReferCurrencyExponent(byte v) { fields.put(0x9F3D, new byte[] { v }); }
	public void setAppPreferredName(String v) { text(0x9F12, v); }
	public void setAppLabel(String v) { text(0x50, v); }

	public byte[] getDataBuffer() {
		return UtilityTLV.build(fields);
	}
}
