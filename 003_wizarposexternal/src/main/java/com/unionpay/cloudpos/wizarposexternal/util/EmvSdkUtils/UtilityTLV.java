/*
 * Reads and writes EMV BER-TLV: getTlvData walks a flat block entry by entry to find a tag, and
 * build writes a map of tag numbers and values in the map's iteration order.
 */
package com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * BER-TLV as EMV uses it: tags of one byte, or more when the low five bits of the first are all
 * set; lengths of one byte below 0x80, else 0x81 or 0x82 and one or two length bytes.
 */
public class UtilityTLV {

	/**
	 * @return the value of the first entry with this tag, or an empty array when there is none.
	 *         A block that ends inside an entry throws.
	 */
	public static byte[] getTlvData(byte[] tlv, byte[] tag) {
		int i = 0;
		while (i < tlv.length) {
			int t = i;
			// A first byte whose low five bits are all set is followed by more tag bytes for as
			// long as bit 0x80 is set, so 9F 06 is a two-byte tag.
			if ((tlv[i++] & 0x1F) == 0x1F) {
				while ((tlv[i++] & 0x80) != 0) {
				}
			}
			int tagLen = i - t;
			int len = tlv[i++] & 0xFF;
			// For 0x81 and 0x82, the low seven bits give the count of length bytes that follow.
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0) {
					len = (len << 8) | (tlv[i++] & 0xFF);
				}
			}
			// Only top-level tags are compared; a constructed value is skipped whole, not
			// searched.
			if (tagLen == tag.length && regionEquals(tlv, t, tag)) {
				byte[] value = new byte[len];
				System.arraycopy(tlv, i, value, 0, len);
				return value;
			}
			i += len;
		}
		return new byte[0];
	}

	private static boolean regionEquals(byte[] a, int offset, byte[] b) {
		for (int k = 0; k < b.length; k++) {
			if (a[offset + k] != b[k]) {
				return false;
			}
		}
		return true;
	}

	/** Writes the entries in map order; tags are given as numbers (0x9F06, 0x97). */
	public static byte[] build(Map<Integer, byte[]> entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
			int tag = e.getKey();
			byte[] v = e.getValue();
			// Tag numbers above 0xFF write two bytes, high byte first, so 0x9F06 becomes 9F 06;
			// ByteArrayOutputStream.write keeps only the low eight bits.
			if (tag > 0xFF) {
				out.write(tag >> 8);
			}
			out.write(tag);
			// A 300-byte value gets length 82 01 2C, a 200-byte one 81 C8, and a 16-byte one 10.
			if (v.length > 0xFF) {
				out.write(0x82);
				out.write(v.length >> 8);
			} else if (v.length >= 0x80) {
				out.write(0x81);
			}
			out.write(v.length);
			out.write(v, 0, v.length);
		}
		return out.toByteArray();
	}
}
