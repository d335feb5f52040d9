/*
 * One card transaction-log record as a flat bean. Each field has a companion boolean flag, and a
 * value should be read only when its flag is true. A field that was never set keeps its Java
 * default (0, null or false), so without the flag that default cannot be told apart from a real
 * value.
 */
package com.unionpay.cloudpos.wizarposexternal.emv;

/**
 * One record of the card's transaction log. Codes, date ("yyyyMMdd"), time ("HHmmss") and ATC
 * are hex strings; each ...Exist flag tells whether the record carries the field.
 */
public class EMVCardLog {

	/**
	 * Amount in the currency's minor units, held as a long; meaningful only when amountExist is
	 * true.
	 */
	private long amount;
	private boolean amountExist;
	/**
	 * Secondary amount, such as cashback, held as an int; check otherAmountExist first.
	 */
	private int otherAmount;
	private boolean otherAmountExist;
	/**
	 * Eight digits as "yyyyMMdd", for example "20240115"; meaningful only with dateExist.
	 */
	private String transDate;
	private boolean dateExist;
	/**
	 * Six digits as "HHmmss", for example "134502" for 13:45:02.
	 */
	private String transTime;
	private boolean timeExist;
	/**
	 * Country code as a digit string; valid only when countryCodeExist is true.
	 */
	private String countryCode;
	private boolean countryCodeExist;
	/**
	 * Currency code as a digit string; its flag is currencyExist, not currencyCodeExist.
	 */
	private String currencyCode;
	private boolean currencyExist;
	/**
	 * Merchant name text from the record; valid only when merchNameExist is true.
	 */
	private String merchName;
	private boolean merchNameExist;
	/**
	 * Raw transaction-type byte, the same kind of value as EMVTransData's transType.
	 */
	private byte transType;
	private boolean transTypeExist;
	/**
	 * Application transaction counter as a hex string; check ATCExist before use.
	 */
	private String ATC;
	private boolean ATCExist;

	public long getAmount() { return amount; }
	public void setAmount(long amount) { this.amount = amount; }
	public boolean isAmountExist() { return amountExist; }
	public void setAmountExist(boolean amountExist) { this.amountExist = amountExist; }

	public int getOtherAmount() { return otherAmount; }
	public void setOtherAmount(int otherAmount) { this.otherAmount = otherAmount; }
	public boolean isOtherAmountExist() { return otherAmountExist; }
	public void setOtherAmountExist(boolean otherAmountExist) { this.otherAmountExist = otherAmountExist; }

	public String getTransDate() { return transDate; }
	public void setTransDate(String transDate) { this.transDate = transDate; }
	public boolean isDateExist() { return dateExist; }
	public void setDateExist(boolean dateExist) { this.dateExist = dateExist; }

	public String getTransTime() { return transTime; }
	public void setTransTime(String transTime) { this.transTime = transTime; }
	public boolean isTimeExist() { return timeExist; }
	public void setTimeExist(boolean timeExist) { this.timeExist = timeExist; }

	public String getCountryCode() { return countryCode; }
	public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
	public boolean isCountryCodeExist() { return countryCodeExist; }
	public void setCountryCodeExist(boolean countryCodeExist) { this.countryCodeExist = countryCodeExist; }

	public String getCurrencyCode() { return currencyCode; }
	public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
	public boolean isCurrencyExist() { return currencyExist; }
	public void setCurrencyExist(boolean currencyExist) { this.currencyExist = currencyExist; }

	public String getMerchName() { return merchName; }
	public void setMerchName(String merchName) { this.merchName = merchName; }
	public boolean isMerchNameExist() { return merchNameExist; }
	public void setMerchNameExist(boolean merchNameExist) { this.merchNameExist = merchNameExist; }

	public byte getTransType() { return transType; }
	public void setTransType(byte transType) { this.transType = transType; }
	public boolean isTransTypeExist() { return transTypeExist; }
	public void setTransTypeExist(boolean transTypeExist) { this.transTypeExist = transTypeExist; }

	public String getATC() { return ATC; }
	public void setATC(String ATC) { this.ATC = ATC; }
	public boolean isATCExist() { return ATCExist; }
	public void setATCExist(boolean ATCExist) { this.ATCExist = ATCExist; }
}
