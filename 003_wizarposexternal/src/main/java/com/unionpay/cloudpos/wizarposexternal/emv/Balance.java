/*
 * Plain bean for an electronic cash balance query. It holds up to two currencies, each as an
 * amount in minor units paired with a currency code string.
 */
package com.unionpay.cloudpos.wizarposexternal.emv;

/**
 * Electronic cash balance of the card, in minor units; the second currency is 0 and "" when the
 * card has none.
 */
public class Balance {

	/**
	 * In minor units; for example, 1050 in a currency with two decimals means 10.50.
	 */
	private int firstCurrencyBalance;
	/**
	 * The currency code string that pairs with firstCurrencyBalance.
	 */
	private String firstCurrencyCode;
	/**
	 * Stays 0 when the card has only one currency.
	 */
	private int secondCurrencyBalance;
	/**
	 * Empty string when there is no second currency, so test it before showing the second balance.
	 */
	private String secondCurrencyCode;

	public int getFirstCurrencyBalance() { return firstCurrencyBalance; }
	public void setFirstCurrencyBalance(int v) { firstCurrencyBalance = v; }

	public String getFirstCurrencyCode() { return firstCurrencyCode; }
	public void setFirstCurrencyCode(String v) { firstCurrencyCode = v; }

	public int getSecondCurrencyBalance() { return secondCurrencyBalance; }
	public void setSecondCurrencyBalance(int v) { secondCurrencyBalance = v; }

	public String getSecondCurrencyCode() { return secondCurrencyCode; }
	public void setSecondCurrencyCode(String v) { secondCurrencyCode = v; }
}
