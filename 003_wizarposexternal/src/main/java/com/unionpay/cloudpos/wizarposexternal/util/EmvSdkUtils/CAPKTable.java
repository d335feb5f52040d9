/*
 * Collects one CA public key's fields in a tag-keyed LinkedHashMap and serializes them with
 * UtilityTLV.build in first-set order. Hex setters drop the tag for a null or empty string, and
 * byte setters store one byte.
 */
package com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A certification authority public key, as the kernel takes it. getDataBuffer() gives it as
 * BER-TLV (see UtilityTLV): 9F06 RID, 9F22 key index, DF02 modulus, DF04 exponent, DF05 expiry
 * (4 bytes, yyyyMMdd as BCD), DF06 hash algorithm, DF07 key algorithm, DF03 checksum. Fields
 * never set, or set empty, are left out.
 */
public class CAPKTable {

	private final Map<Integer, byte[]> fields = new LinkedHashMap<Integer, byte[]>();

	/**
	 * An odd digit count gains a leading zero in hexString2bytes, so exponent "3" is stored as 03.
	 */
	private void hex(int tag, String hex) {
		if (hex != null && hex.length() > 0) {
			fields.put(tag, EmvStringUtil.hexString2bytes(hex));
		} else {
			fields.remove(tag);
		}
	}

	public void setRID(String rid) { hex(0x9F06, rid); }
	public void setCapki(byte index) { fields.put(0x9F22, new byte[] { index }); }
	public void setModul(String modul) { hex(0xDF02, modul); }
	public void setExponent(String exponent) { hex(0xDF04, exponent); }
	/** Expiry as the 8 digits yyyyMMdd. */
	public void setExpiry(String expiry) { hex(0xDF05, expiry); }
	public void setHashIndex(byte v) { fields.put(0xDF06, new byte[] { v }); }
	public void setArithIndex(byte v) { fields.put(0xDF07, new byte[] { v }); }
	public void setChecksum(String checksum) { hex(0xDF03, checksum); }

	/** The modulus in hex, "" when not set. */
	public String getModul() {
		return EmvByteUtil.arrayToHexStr(fields.get(0xDF02));
	}

	public byte[] getDataBuffer() {
		return UtilityTLV.build(fields);
	}
}
