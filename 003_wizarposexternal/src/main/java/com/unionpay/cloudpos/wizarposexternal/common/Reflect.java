/*
 * Calls a named public static method on a class under com.cloudpos.jniinterface and returns its
 * result parsed as an int; a false ifOpened fails with -1 before any lookup.
 */
package com.unionpay.cloudpos.wizarposexternal.common;

import com.unionpay.cloudpos.wizarposexternal.DeviceException;

import java.lang.reflect.Method;

public class Reflect {

	public static int invokeNativeMethod (boolean ifOpened,
			String interfaceName, String methodName, 
			Class[] argsType,
			Object[] argsValue) throws DeviceException{
		if(!ifOpened)
			throw new DeviceException(-1);
		Class clazz;
		Method method = null;
		try {
			clazz = Class.forName("com.cloudpos.jniinterface." + interfaceName);
			method = clazz.getMethod(methodName, argsType);
			return Integer.parseInt(method.invoke(null, argsValue).toString());
		}catch(Exception e){
			e.printStackTrace();
			throw new DeviceException("interfaceName, methodName, parameter argument.");
		}catch(Throwable error){
			throw new DeviceException(-2);
		}
	}
}
