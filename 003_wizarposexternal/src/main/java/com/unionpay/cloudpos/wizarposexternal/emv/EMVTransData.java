/*
 * Input bean for EMVDevice.process. It holds the amount, date, time and type, the channel readCard
 * found, and flags that steer the path: forced online, failing on offline authentication, flow
 * choice, and electronic cash.
 */
package com.unionpay.cloudpos.wizarposexternal.emv;

/**
 * What the app asks of one transaction.
 */
public class EMVTransData {

	/**
	 * A long in minor units; for example, 1050 with a two-digit exponent is 10.50.
	 */
	private long amount;
	/**
	 * Must use the "yyyyMMdd" form, for example "20240115".
	 */
	private String transDate;
	/**
	 * Must use the "HHmmss" form, for example "090500".
	 */
	private String transTime;
	/**
	 * A single byte such as 0x00 or 0x60, matching the transType kept in card log records.
	 */
	private byte transType;
	/**
	 * Set to request online processing of the transaction.
	 */
	private boolean forceOnline;
	/**
	 * Must equal the channel readCard reported; a mismatch points process at a channel where no
	 * card was found.
	 */
	private int channelType;
	private boolean cardAuth;
	/**
	 * Selects the transaction path; only flow 2 has a meaning described here.
	 */
	private int flow;
	/**
	 * When true, onConfirmEC is asked before anything else.
	 */
	private boolean supportEC;

	/** Amount in the currency's minor unit. */
	public long getAmount() { return amount; }
	public void setAmount(long amount) { this.amount = amount; }

	/** Date as "yyyyMMdd". */
	public String getTransDate() { return transDate; }
	public void setTransDate(String transDate) { this.transDate = transDate; }

	/** Time as "HHmmss". */
	public String getTransTime() { return transTime; }
	public void setTransTime(String transTime) { this.transTime = transTime; }

	/** EMV transaction type (tag 9C), e.g. 0x00 goods, 0x60 electronic cash load. */
	public byte getTransType() { return transType; }
	public void setTransType(byte transType) { this.transType = transType; }

	public boolean isForceOnline() { return forceOnline; }
	public void setForceOnline(boolean forceOnline) { this.forceOnline = forceOnline; }

	/** 0 contact, 1 contactless, as readCard reported. */
	public int getChannelType() { return channelType; }
	public void setChannelType(int channelType) { this.channelType = channelType; }

	/** Ends the transaction (code 08) when offline data authentication failed. */
	public boolean isCardAuth() { return cardAuth; }
	public void setCardAuth(boolean cardAuth) { this.cardAuth = cardAuth; }

	/** Flow 2 ends with success once the card number is confirmed. */
	public int getFlow() { return flow; }
	public void setFlow(int flow) { this.flow = flow; }

	/** Asks onConfirmEC first and uses the electronic cash kernel. */
	public boolean isSupportEC() { return supportEC; }
	public void setSupportEC(boolean supportEC) { this.supportEC = supportEC; }
}
