/*
 * Immutable record of one ID card read: ten text fields and the photo, all set once through the
 * constructor and exposed through getters. The values are kept exactly as passed, so trimming
 * happens before construction.
 */
package com.unionpay.cloudpos.wizarposexternal.idcardreader;

import android.graphics.Bitmap;

/**
 * The fields read from an ID card, as text with padding trimmed, and its photo.
 */
public class IDCard {

	/**
	 * Holder's name as text with padding trimmed.
	 */
	private final String name;
	/**
	 * Sex field exactly as the card stores it, as text.
	 */
	private final String sex;
	/**
	 * Nation field as text from the card.
	 */
	private final String nation;
	/**
	 * Birth date exactly as the card holds it, with no date parsing.
	 */
	private final String birthday;
	/**
	 * Address text, with padding trimmed.
	 */
	private final String address;
	private final String idCardNo;
	private final String grantDept;
	private final String validFromDate;
	private final String validToDate;
	/**
	 * Usually empty, but it is whatever string the caller passed, possibly null.
	 */
	private final String reserved;
	/**
	 * The photo bitmap, which may be null if the caller passed none.
	 */
	private final Bitmap picture;

	/**
	 * Arguments are taken by position in this exact order, and all but the last are Strings, so
	 * swapping two of them (validFromDate and validToDate, say) still compiles.
	 */
	public IDCard(String name, String sex, String nation, String birthday, String address,
			String idCardNo, String grantDept, String validFromDate, String validToDate,
			String reserved, Bitmap picture) {
		this.name = name;
		this.sex = sex;
		this.nation = nation;
		this.birthday = birthday;
		this.address = address;
		this.idCardNo = idCardNo;
		this.grantDept = grantDept;
		this.validFromDate = validFromDate;
		this.validToDate = validToDate;
		this.reserved = reserved;
		this.picture = picture;
	}

	public String getName() {
		return name;
	}

	public String getSex() {
		return sex;
	}

	public String getNation() {
		return nation;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * The ID number.
	 */
	public String getIDCardNo() {
		return idCardNo;
	}

	/**
	 * The issuing office.
	 */
	public String getGrantDept() {
		return grantDept;
	}

	/**
	 * First day of validity, as the card holds it.
	 */
	public String getValidFromDate() {
		return validFromDate;
	}

	/**
	 * Last day of validity, as the card holds it.
	 */
	public String getValidToDate() {
		return validToDate;
	}

	/**
	 * The card's reserved field, usually empty.
	 */
	public String getReserved() {
		return reserved;
	}

	/**
	 * The photo, 102 x 126 pixels.
	 */
	public Bitmap getPicture() {
		return picture;
	}
}
