/*
 * Reflective reader of Android system properties. get looks up the hidden class's get(String,
 * String) and falls back to the default on any exception.
 */
package com.unionpay.cloudpos.wizarposexternal.common;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which apps can only reach by reflection.
 */
public class SystemProperties {

	/**
	 * The property's value, or def when it is unset or cannot be read.
	 */
	public static String get(String key, String def) {
		try {
			// Looked up again on every call. Any failure, whether the class or method is absent or
			// the call is refused, lands in the catch and yields def.
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * The property's value, "" when it is unset.
	 */
	public static String getSystemPropertie(String key) {
		// Callers cannot tell an empty property from an unset or unreadable one.
		return get(key, "");
	}
}
