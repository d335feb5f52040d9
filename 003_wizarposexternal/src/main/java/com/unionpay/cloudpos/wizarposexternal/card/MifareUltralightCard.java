/*
 * Ultralight access reads and writes pages by index, with no sector or key verification step.
 */
package com.unionpay.cloudpos.wizarposexternal.card;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;

/**
 * A Mifare Ultralight card: 4-byte pages with no keys.
 */
public interface MifareUltralightCard extends Card {

	byte[] read(int blockIndex) throws DeviceException;

	void write(int blockIndex, byte[] data) throws DeviceException;
}
