/*
 * Plain stand-in for the terminal's ID card reader driver (its native binding), written for this
 * project. A person places an ID card with placeCard(...) and takes it away with removeCard().
 */
package com.cloudpos.jniinterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IDCardInterface {

	private static final int ERR_NO_CARD = -6;
	private static final int ERR_INVALID = -22;
	private static final int ERR_OPENED = -254;
	private static final int ERR_NOT_OPENED = -255;

	private static final Object LOCK = new Object();
	private static boolean opened;
	/** The card lying on the reader, null when none; found once searchTarget has seen it. */
	private static IDCardProperty card;
	private static boolean found;

	public static int open() {
		synchronized (LOCK) {
			if (opened) {
				return ERR_OPENED;
			}
			opened = true;
			found = false;
			return 0;
		}
	}

	public static int close() {
		synchronized (LOCK) {
			if (!opened) {
				return ERR_NOT_OPENED;
			}
			opened = false;
			return 0;
		}
	}

	/**
	 * Looks for a card on the reader: 0 found, negative when there is none.
	 */
	public static int searchTarget() {
		synchronized (LOCK) {
			if (!opened) {
				return ERR_NOT_OPENED;
			}
			found = card != null;
			return found ? 0 : ERR_NO_CARD;
		}
	}

	/**
	 * Reads the card searchTarget found into property: 0 done, negative when no card was found.
	 */
	public static int getInformation(IDCardProperty property) {
		synchronized (LOCK) {
			if (!opened) {
				return ERR_NOT_OPENED;
			}
			if (card == null || !found) {
				return ERR_NO_CARD;
			}
			if (property == null) {
				return ERR_INVALID;
			}
			copy(card.strName, property.strName);
			copy(card.strSex, property.strSex);
			copy(card.strNation, property.strNation);
			copy(card.strBorn, property.strBorn);
			copy(card.strAddress, property.strAddress);
			copy(card.strIDCardNo, property.strIDCardNo);
			copy(card.strGrantDept, property.strGrantDept);
			copy(card.strUserLifeBegin, property.strUserLifeBegin);
			copy(card.strUserLifeEnd, property.strUserLifeEnd);
			copy(card.strReserved, property.strReserved);
			copy(card.strPicture, property.strPicture);
			return 0;
		}
	}

	private static void copy(byte[] from, byte[] to) {
		System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
	}

	/**
	 * A person places an ID card on the reader. Text longer than its field (half the field's byte
	 * size in characters: name 15, sex 1, nation 2, birth date 8, address 35, ID number 18,
	 * issuing office 15, valid from/to 8) or a photo over 1024 bytes throws
	 * IllegalArgumentException; null text is blank, a null photo all zero.
	 */
	public static void placeCard(String name, String sex, String nation, String birthDate,
			String address, String idNumber, String issuingOffice, String validFrom,
			String validTo, byte[] photo) {
		IDCardProperty placed = new IDCardProperty();
		put(name, placed.strName);
		put(sex, placed.strSex);
		put(nation, placed.strNation);
		put(birthDate, placed.strBorn);
		put(address, placed.strAddress);
		put(idNumber, placed.strIDCardNo);
		put(issuingOffice, placed.strGrantDept);
		put(validFrom, placed.strUserLifeBegin);
		put(validTo, placed.strUserLifeEnd);
		put(null, placed.strReserved);
		if (photo != null) {
			if (photo.length > placed.strPicture.length) {
				throw new IllegalArgumentException("photo over 1024 bytes");
			}
			System.arraycopy(photo, 0, placed.strPicture, 0, photo.length);
		}
		synchronized (LOCK) {
			card = placed;
			found = false;
		}
	}

	public static void removeCard() {
		synchronized (LOCK) {
			card = null;
			found = false;
		}
	}

	/** Writes text UTF-16LE into field, padded with spaces. */
	private static void put(String text, byte[] field) {
		char[] chars = new char[field.length / 2];
		Arrays.fill(chars, ' ');
		if (text != null) {
			if (text.length() > chars.length) {
				throw new IllegalArgumentException("text longer than " + chars.length + ": " + text);
			}
			text.getChars(0, text.length(), chars, 0);
		}
		byte[] bytes = new String(chars).getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(bytes, 0, field, 0, field.length);
	}
}
