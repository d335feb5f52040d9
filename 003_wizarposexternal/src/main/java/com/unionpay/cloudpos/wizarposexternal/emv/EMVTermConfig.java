/*
 * Plain bean passed to setTermConfig. Most fields are digit or hex strings with fixed lengths, so
 * wrong lengths or encodings are caught only by the device.
 */
package com.unionpay.cloudpos.wizarposexternal.emv;

/**
 * Terminal configuration. Codes and capabilities are digit or hex strings, for example country
 * "0156", capability "E0F1C8", extra capability "6000D01001"; the terminal ID has 8 characters,
 * the merchant name at most 20 GB2312 bytes.
 */
public class EMVTermConfig {

	/**
	 * Four digits, as in "0156".
	 */
	private String countryCode;
	/**
	 * Exactly 8 characters.
	 */
	private String termId;
	/**
	 * Transaction currency code as a digit string; pairs with transCurrExp.
	 */
	private String transCurrCode;
	/**
	 * Hex string of terminal capability bytes, for example "E0F1C8", which is three bytes.
	 */
	private String capability;
	/**
	 * Written as decimal digits that are meant to read as hex, so 22 stands for 0x22 and not for
	 * 0x16.
	 */
	private int termType;
	/**
	 * Currency exponent, the number of minor-unit digits: with 2, an amount of 1050 means 10.50.
	 */
	private int transCurrExp;
	/**
	 * Hex string of extra capability bytes, for example "6000D01001", which is five bytes.
	 */
	private String extCapability;
	/**
	 * At most 20 bytes once encoded in GB2312, so ten Chinese characters at two bytes each fill
	 * it.
	 */
	private String merchName;

	public String getCountryCode() { return countryCode; }
	public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

	public String getTermId() { return termId; }
	public void setTermId(String termId) { this.termId = termId; }

	public String getTransCurrCode() { return transCurrCode; }
	public void setTransCurrCode(String transCurrCode) { this.transCurrCode = transCurrCode; }

	public String getCapability() { return capability; }
	public void setCapability(String capability) { this.capability = capability; }

	/** Terminal type in decimal digits that read as hex, e.g. 22. */
	public int getTermType() { return termType; }
	public void setTermType(int termType) { this.termType = termType; }

	public int getTransCurrExp() { return transCurrExp; }
	public void setTransCurrExp(int transCurrExp) { this.transCurrExp = transCurrExp; }

	public String getExtCapability() { return extCapability; }
	public void setExtCapability(String extCapability) { this.extCapability = extCapability; }

	public String getMerchName() { return merchName; }
	public void setMerchName(String merchName) { this.merchName = merchName; }
}
