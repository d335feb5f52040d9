/*
 * Holds printer settings as string pairs in a hash map; setting a key again replaces its value,
 * and no key or value is checked here.
 */
package com.unionpay.cloudpos.wizarposexternal.printer;

import java.util.HashMap;
import java.util.Map;

/**
 * Print settings as key and value, for example "align" and "center".
 */
public class Format {

	private final Map<String, String> parameters = new HashMap<String, String>();

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * Null when the key is not set.
	 */
	public String getParameter(String key) {
		return parameters.get(key);
	}
}
