package com.unionpay.cloudpos.signature;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;

/**
 * 签名设备. 获取屏幕上的手写签名, 有一个补录笔和一个屏幕(可能多点触摸)组成, 在屏幕上描绘签名,
 * 结束时由一个系统手势结束操作并返回结果.
 * 
 * 
 */
public interface SignatureDevice extends Device {

	/**
	 * 打开设备.
	 * 
	 * @param flag
	 *            该参数为预留参数，目前没有用到.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	void open(int flag) throws DeviceException;

	/**
	 * 以回调的方式异步监听签名信息.
	 * 
	 * @param text
	 *            签名信息区域文字描述.
	 * @param listener
	 *            监听器句柄.
	 * @param timeout
	 *            超时时间.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	void listenSignature(String text, OperationListener listener, int timeout) throws DeviceException;

	/**
	 * 同步等待签名信息.
	 * 
	 * @param text
	 *            签名信息区域文字描述.
	 * @param timeout
	 *            超时时间.
	 * @exception DeviceException
	 *                框架或底层异常.
	 * @return 签名操作结果，用于封装异常码，该异常码可以根据轻终端的不同，重新定义.
	 */
	SignatureOperationResult waitSignature(String text, int timeout) throws DeviceException;
}
