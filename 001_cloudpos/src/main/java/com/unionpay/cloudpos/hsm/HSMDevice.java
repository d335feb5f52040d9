package com.unionpay.cloudpos.hsm;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;

import javax.security.auth.x500.X500Principal;

/**
 * 
 * HSM设备提供一般加密机功能所需的接口. 例如生成随机数，生成密钥，数据加解密处理，公私钥证书注入，存储，查询，删除等功能.
 * 
 */
public interface HSMDevice extends Device {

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
	 * 检查硬件设备是否已被篡改.
	 * 
	 * @return 是否被篡改.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	boolean isTampered() throws DeviceException;

	/**
	 * 生成指定字节数的随机码.
	 * 
	 * @param length
	 *            随机码字节长度.
	 * @return 随机码数据.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	byte[] generateRandom(int length) throws DeviceException;

	/**
	 * 产生密钥对，并将其保存到本地存储器中.
	 * 
	 * @param name
	 *            密钥名字.
	 * @param type
	 *            密钥对类型.
	 * @param length
	 *            密钥长度.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	void generateKeyPair(String name, int type, int length) throws DeviceException;

	/**
	 * 注入公钥证书
	 *
	 * @param keyName
	 *            保存的密钥名字.
	 * @param protectKeyName
	 *            用于保护注入数据的密钥名字，注入证书时，使用该密钥对注入数据进行加密保护，设备使用该密钥解密注入数据.
	 * @param key
	 *            需要注入（导入）的公钥信息， 注入的原始数据需要使用保护密钥加密后才能调用该接口传入.
	 * @param certificateType
	 *            证书格式： 0：PEM格式的编码文件.
	 *            1：DER格式的编码文件.
	 *            此参数为预留参数，逻辑里面不会加解析动作，通过网络输入的数据，判断是已哪种方式加密，调用设备提供的解密接口进行解密操作，解密后可以获取到对应的值或格式.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	boolean injectPublicKeyCertificate(String protectKeyName, String keyName, byte[] key, int certificateType) throws DeviceException;

	/**
	 * 注入CA根证书
	 * 
	 *
	 * @param protectKeyName
	 *            用于保护注入数据的密钥名字，注入证书时，使用该密钥对注入数据进行加密保护，设备使用该密钥解密注入数据
	 * @param key
	 *            需要注入（导入）的公钥信息， 注入的原始数据需要使用保护密钥加密后才能调用该接口传入
	 * @param certificateType
	 *            证书格式： 0：PEM格式的编码文件.
	 *            1：DER格式的编码文件.
	 *            此参数为预留参数，逻辑里面不会加解析动作，通过网络输入的数据，判断是已哪种方式加密，调用设备提供的解密接口进行解密操作，解密后可以获取到对应的值或格式.
	 * @param type
	 *            注入类型:应用根证书:3   通信根证书:4
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	boolean injectRootCertificate(int type, String protectKeyName, byte[] key, int certificateType)
			throws DeviceException;

	/**
	 * 获取预先注入的证书.
	 * 
	 * @param keyName
	 *            密钥名字，表示在客户端轻终端保存的密钥的名字.
	 * @param type
	 *            类型.
	 * @param format
	 *            格式: 0：PEM格式的编码文件.
	 *            1：DER格式的编码文件.
	 *            此参数为预留参数，逻辑里面不会加解析动作，通过网络输入的数据，判断是已哪种方式加密，调用设备提供的解密接口进行解密操作，解密后可以获取到对应的值或格式.
	 * @return 证书二进制数据.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	byte[] getCertificate(int type, String keyName, int format) throws DeviceException;

	/**
	 * 删除证书.
	 * 
	 * @param keyName
	 *            密钥名字，表示在客户端轻终端保存的密钥的名字.
	 * @param type
	 *            类型
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	boolean deleteCertificate(int type, String keyName) throws DeviceException;

	/**
	 * 查询轻终端中证书信息.
	 *
	 * @param type
	 *            类型.
	 * @return 返回所有存在证书的密钥名字.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	String[] queryCertificates(int type) throws DeviceException;

	/**
	 * 删除密钥对.
	 * 
	 * @param name
	 *            密钥名字，表示在客户端轻终端保存的密钥的名字.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	boolean deleteKeyPair(String name) throws DeviceException;

	/**
	 * 生成证书请求.
	 * 
	 * @param name
	 *            密钥名字，表示在客户端轻终端保存的密钥的名字.
	 * @param subject
	 *            主题字段，由设备进行编码，再进行输出.
	 * @return 返回DER格式证书请求数据.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	byte[] generateCSR(String name, X500Principal subject) throws DeviceException;

	/**
	 * 使用指定密钥加密数据.
	 * @param dir
	 *            加密标识计算方法，0-采用Ipek计算，1-采用DataKey计算，2-采用WorkKey计算
	 * @param name
	 *            密钥名字，表示在客户端轻终端保存的密钥的名字.
	 * @param data
	 *            需要加密的数据.
	 * @return 返回加密后的数据.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	byte[] encrypt(int dir, String name, byte[] data) throws DeviceException;

	/**
	 * 使用指定密钥解密数据.
	 * @param dir
	 *            加密标识，0-采用Ipek加密，1-采用DataKey加密，2-采用WorkKey加密
	 * @param name
	 *            密钥名字，表示在客户端轻终端保存的密钥的名字.
	 * @param data
	 *            需要解密的数据.
	 * @return 返回解密后的数据.
	 * @exception DeviceException
	 *                框架或底层异常.
	 */
	byte[] decrypt(int dir, String name, byte[] data) throws DeviceException;

	/**
	 * 获取剩余空间大小.
	 * 
	 * @throws DeviceException
	 *             框架或底层异常.
	 */
	long getFreeSpace() throws DeviceException;

	/**
	 * 获取加密后的唯一码.
	 * 
	 * @throws DeviceException
	 *             框架或底层异常.
	 */
	String getEncryptedUniqueCode(String name, String cpuCardState)throws DeviceException;

	/**
	 * PEM格式的编码文件
	 */
	public static final int CERT_FORMAT_PEM = 0;

	/**
	 * DER格式的编码文件
	 */
	public static final int CERT_FORMAT_DER = 1;

	/**
	 * 轻终端持有者证书
	 */
	public static final int CERT_TYPE_TERMINAL_OWNER = 1;

	/**
	 * 公钥证书
	 */
	public static final int CERT_TYPE_PUBLIC_KEY = 2;

	/**
	 * 应用根证书
	 */
	public static final int CERT_TYPE_APP_ROOT = 3;

	/**
	 * 通信根证书
	 */
	public static final int CERT_TYPE_COMM_ROOT = 4;
}
