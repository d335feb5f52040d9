/*
 * Shared base for device classes that tracks open, running and waiting state and turns native
 * result codes into DeviceException. Subclasses call the check methods before native calls and
 * pass negative results to throwsExceptionByErrorResult, which converts them through ErrorCode and
 * the message tables. A single monitor object links waitUntilNotify or waitUntilNotifyOrTimeout on
 * one thread with notifyForWait on another. It also holds argument checks, timeout normalisation
 * and model-based device-type detection.
 */
package com.unionpay.cloudpos.wizarposexternal.cloudpos.impl;

import android.util.Log;
import android.util.SparseArray;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.common.Common;
import com.unionpay.cloudpos.wizarposexternal.util.ErrorCode;

public abstract class AbstractDevice implements Device {
	protected boolean isOpened = false;
	protected boolean isRun = false; // whether the async operation is running
	protected boolean isWaiting =false; // whether the sync operation is running until
										// response return

	protected Object object = new Object();

	// error codes returned by the native layer
	protected static final int PERMISSION_CODE = -13;
	protected static final int ARGUMENT_CODE = -22;
	protected static final int TIMEOUT_CODE = -110;
	protected static final int TIMEOUT_CODE_2 = -202;
	protected static final int DEVICE_NOT_OPENED_CODE = -255;
	protected static final int DEVICE_HAS_OPENED_CODE = -254;
	protected static final int NO_IMPLEMENT_CODE = -253;
	protected static final int INVALID_ARGUMENT_CODE = -252;

	public static final int DEFAULT_ID = 0;
	/**
	 * Stays -1 until a subclass records the logical ID after a successful open.
	 */
	protected int currentID = -1;

	protected static final int INTERRUPTED_CODE = -4;
	public static final int ERR_TIME_OUT = -8;
	public static final int ERR_CANCEL = -9;
	public static final int ERR_NO_INFO = -10;
	
	protected static final int DEVICE_TYPE_Q1 = 1;
	protected static final int DEVICE_TYPE_W1 = 2; 
	protected static final int DEVICE_TYPE_PAD1 = 3;
	
	
	/**
	 * Keyed by positive codes, while lookups below negate the converted error code, so a code of
	 * -5 reads entry 5.
	 */
	protected final static SparseArray<String> ERROR_INFOS = new SparseArray<String>() {
		{
			put(1, "Operation not permitted.");
			put(2, "No such file or directory.");
			put(3, "No such process.");
			put(4, "Interrupted system call."); 
			put(5, "I/O error.");
			put(6, "No such device or address.");
			put(7, "Arg list too long.");
			put(8, "Exec format error.");
			put(9, "Bad file number.");
			put(10, "No child processes.");
			put(11, "Try again.");
			put(12, "Out of memory.");
			put(13, "Permission denied.");
			put(14, "Bad address.");
			put(15, "Block device required.");
			put(16, "Device or resource busy.");
			put(17, "File exists.");
			put(18, "Cross-device link.");
			put(19, "No such device.");
			put(20, "Not a directory.");
			put(21, "Is a directory.");
			put(22, "Invalid argument.");
			put(23, "File table overflow.");
			put(24, "Too many open files.");
			put(25, "Not a typewriter.");
			put(26, "Text file busy.");
			put(27, "File too large.");
			put(28, "No space left on device.");
			put(29, "Illegal seek.");
			put(30, "Read-only file system.");
			put(31, "Too many links.");
			put(32, "Broken pipe.");
			put(33, "Math argument out of domain of func.");
			put(34, "Math result not representable.");
			put(35, "Resource deadlock would occur.");
			put(36, "File name too long.");
			put(37, "No record locks available.");
			put(38, "Function not implemented.");
			put(39, "Directory not empty.");
			put(40, "Too many symbolic links encountered.");
			put(41, " Operation would block.");
			put(42, "No message of desired type.");
			put(43, "Identifier removed.");
			put(44, "Channel number out of range.");
			put(45, "Level 2 not synchronized.");
			put(46, "Level 3 halted.");
			put(47, "Level 3 reset.");
			put(48, "Link number out of range.");	
			put(49, "Protocol driver not attached.");
			put(50, "No CSI structure available.");
			put(51, "Level 2 halted.");
			put(52, "Invalid exchange.");
			put(53, "Invalid request descriptor.");
			put(54, "Exchange full.");
			put(55, "No anode.");
			put(56, "Invalid request code.");
			put(57, "Invalid slot.");
			put(58, "Dead lock.");
			put(59, "Bad font file format.");
			put(60, "Device not a stream.");
			put(61, "No data available.");
			put(62, "Timer expired.");
			put(63, "Out of streams resources.");
			put(64, "Machine is not on the network.");
			put(65, "Package not installed.");
			put(66, "Object is remote.");
			put(67, "Link has been severed.");
			put(68, "Advertise error.");
			put(69, "Srmount error.");
			put(70, "Communication error on send.");
			put(71, "Protocol error.");
			put(72, "Multihop attempted.");
			put(73, "RFS specific error.");
			put(74, "Not a data message.");
			put(75, "Value too large for defined data type.");
			put(76, "Name not unique on network.");
			put(77, "File descriptor in bad state.");
			put(78, "Remote address changed.");
			put(79, "Can not access a needed shared library.");
			put(80, "Accessing a corrupted shared library.");
			put(81, ".lib section in a.out corrupted.");
			put(82, "Attempting to link in too many shared libraries.");
			put(83, "Cannot exec a shared library directly.");
			put(84, "Illegal byte sequence.");
			put(85, "Interrupted system call should be restarted.");	
			put(86, "Streams pipe error.");
			put(87, "Too many users.");
			put(88, "Socket operation on non-socket.");
			put(89, "Destination address required.");
			put(90, "Message too long.");
			put(91, "Protocol wrong type for socket.");
			put(92, "Protocol not available.");
			put(93, "Protocol not supported.");
			put(94, "Socket type not supported.");
			put(95, "Operation not supported on transport endpoint.");
			put(96, "Protocol family not supported.");
			put(97, "Address family not supported by protocol.");
			put(98, "Address already in use.");
			put(99, "Cannot assign requested address.");
			put(100, "Network is down.");
			put(101, "Network is unreachable.");
			put(102, "Network dropped connection because of reset.");
			put(103, "Software caused connection abort.");
			put(104, "Connection reset by peer.");
			put(105, "No buffer space available.");
			put(106, "Transport endpoint is already connected.");
			put(107, "Transport endpoint is not connected.");
			put(108, "Cannot send after transport endpoint shutdown.");
			put(109, "Too many references: cannot splice.");
			put(110, "Connection timed out.");
			put(111, "Connection refused.");
			put(112, "Host is down.");
			put(113, "No route to host.");
			put(114, "Operation already in progress.");
			put(115, "Operation now in progress.");
			put(116, "Stale NFS file handle.");
			put(117, "Structure needs cleaning.");
			put(118, "Not a XENIX named type file.");
			put(119, "No XENIX semaphores available.");
			put(120, "Is a named type file.");
			put(121, "Remote I/O error.");				
			put(122, "Quota exceeded.");
			put(123, "No medium found.");
			put(124, "Wrong medium type.");
	}};
	
	/**
	 * Never assigned here, so the hardware-message lookup checks it for null and falls back to the
	 * bare code.
	 */
	public static SparseArray<String> ERROR_HARD_INFOS;

	/**
	 * Throws when the device is not open; open-only operations call this.
	 */
	public final void checkNotOpened() throws DeviceException {
		if (!isOpened)
			throw new DeviceException(-1);
	}
	
	public void checkTimeout(long beginTime, long endTime, int timeout) throws DeviceException {
		
		// Elapsed time at or over the limit counts as a timeout: begin 1000, end 1500, timeout 500
		// gives 500 >= 500 and throws ERR_TIME_OUT.
		if((endTime - beginTime) >=timeout) { 
			throw new DeviceException(ERR_TIME_OUT);
		}
	}
	
	public void checkTimeoutBefore(int timeout) throws DeviceException {
		
		// A zero timeout fails at once, before any work starts.
		if(timeout == 0) {
			throw new DeviceException(ERR_TIME_OUT);
		}
	}

	public final void checkOpened() throws DeviceException {
		// Throws when the device is already open, guarding against a second open.
		if (isOpened)
			throw new DeviceException(-1);
	}
	protected void checkPending() throws DeviceException {
		// Rejects a new request while an asynchronous one is running.
		if (isRun)
			throw new DeviceException(-3);
	}
	
	protected void checkNotRun() throws DeviceException {
		// Throws when no asynchronous operation is running.
		if (!isRun)
			throw new DeviceException(-4);
	}
	/**
	 * Always throws, so callers invoke it only for a failed result. The software code is tried
	 * first, with known codes mapped to fixed exception codes and any other code described from
	 * ERROR_INFOS; if the software code is 0, the hardware code is used instead, and if both are 0
	 * the raw result is reported.
	 */
	public final void throwsExceptionByErrorResult(int result) throws DeviceException {
		int errorCode;
		errorCode = ErrorCode.transfer2SoftWareErrorCode(result);
		if(errorCode != 0) {
			if(errorCode == PERMISSION_CODE) {
				throw new DeviceException(-5);
			} else if(errorCode == NO_IMPLEMENT_CODE) {
				throw new DeviceException(-2);
			} else if(errorCode == TIMEOUT_CODE || errorCode == TIMEOUT_CODE_2) {
				throw new DeviceException(-3);
			}else if(errorCode == INTERRUPTED_CODE) {
				throw new DeviceException(-4);
			}else if(errorCode == DEVICE_HAS_OPENED_CODE || errorCode == DEVICE_NOT_OPENED_CODE) {
				throw new DeviceException(-1);
			}else if(errorCode == INVALID_ARGUMENT_CODE || errorCode == ARGUMENT_CODE) {
				throw new DeviceException(-7);
			}else {
				// For example a converted code of -5 matches no named constant and finds entry 5,
				// so its message appears in the exception text.
				if(ERROR_INFOS.get(-errorCode) != null) {
					throw new DeviceException(String.format("Operation error! Error code = %s, Error message = %s", errorCode, ERROR_INFOS.get(-errorCode)));
				} else {
					throw new DeviceException("Operation error! Error code = " + result);
				}
			}
		} else {
			int hardErrorCode = ErrorCode.transfer2HardWareErrorCode(result);
			if(hardErrorCode != 0) {
				if(ERROR_HARD_INFOS != null && ERROR_HARD_INFOS.get(-hardErrorCode) != null) {
					throw new DeviceException(String.format("Operation error! Hard Error code = %s, Hard Error message = %s", hardErrorCode, ERROR_HARD_INFOS.get(-hardErrorCode)));
				} else {
					throw new DeviceException("Operation error! Hard Error code = " + hardErrorCode);
				}
			} else {
				throw new DeviceException("Operation error! Hard Error code = " + result);
			}
		}
	}
	
    protected void checkNotWaiting() throws DeviceException{
    	// Throws when no synchronous operation is waiting for a response.
    	if(!isWaiting) {
			throw new DeviceException(-1);
    	}
    }
	
    public final  int checkAndTransferTimeout(int timeout) throws DeviceException {
    	// -1 means wait without limit and becomes Integer.MAX_VALUE; anything below -1 is
    	// rejected; 0 and positive values are returned unchanged.
    	if(timeout < -1) {
    		throw new DeviceException(-7);
    	} else if(timeout == -1) {
    		timeout = Integer.MAX_VALUE;
    	}
    	return timeout;
    }
    public final void checkNull(Object object) throws DeviceException {
    	if(object == null || object.equals(null)) {
    		throw new DeviceException(-7);
    	}
    }
   //////////////////////// Common Method	
    protected void checkDefaultID(int logicalID) throws DeviceException { 
    	// Only logical ID 0 is accepted.
    	if (logicalID != DEFAULT_ID) 
    		throw new DeviceException(-7); 
    	
    } 
    
    protected void checkIntLessFrom0 (int index) throws DeviceException { 
    	// Rejects zero as well as negatives, so only values of 1 and above pass.
    	if (index <= 0)   
    		throw new DeviceException(-7); 
    	
    } 
    protected void checkLongLessFrom0 (long index) throws DeviceException { 
    	// Same rule as the int version for long values: zero and negatives fail.
    	if (index <= 0)   
    		throw new DeviceException(-7); 
    }
    
    
    protected void checkIntLess0(int index) throws DeviceException { 
    	// Unlike the variant above, zero passes here and only negatives fail.
    	if (index < 0)   
    		throw new DeviceException(-7); 
    	
    }
    
    protected void checkMasterKeyLength(byte[] data) throws DeviceException{
		int len = data.length;
		// Accepts keys of exactly 8, 16 or 24 bytes.
		if (len != 8 && len != 16 && len != 24)
			throw new DeviceException(-7);
		
	}
    protected byte[] string2ByteArray(String text) { 
		byte[]arryByte = null; 
		// A null string yields null rather than an empty array; otherwise bytes come from
		// String.getBytes() in the platform default charset.
		if(text == null){
			arryByte = null;
		}else{
			arryByte = text.getBytes();
		}
    	
    	return arryByte;
    } 
    protected int getArryLength(byte[] arryByte){
    	int arryLength = 0;
    	// A null or empty array both give length 0.
    	if((arryByte != null) && (arryByte.length != 0)){
    		arryLength = arryByte.length;
    	}else{
    		arryLength = 0;
    	}
    	return arryLength;
    }
    
   public void dealWithErrorResultInOpen(int result) throws DeviceException{
	    // Always throws: only the permission code gets its own exception code (-5); every other
	    // result is reported with the raw value.
	    int errorCode =  ErrorCode.transfer2SoftWareErrorCode(result);
		if(errorCode == PERMISSION_CODE) { 
			throw new DeviceException(-5);
		} else {
			throw new DeviceException("open error! Error code = " + result);
		}
    }
   
   public int getDeviceType(){
	   // Defaults to DEVICE_TYPE_W1; only the three models in the inner check switch to
	   // DEVICE_TYPE_Q1, so FARS72_W_KK and WIZARHAND_M0 also end up as W1.
	   int deviceType = DEVICE_TYPE_W1; 
	   String model = Common.getModel();
	   Log.d("model", model);
	   if(model.equals("WIZARHAND_Q1") || model.equals("MSM8610")||model.equals("WIZARHAND_Q0") || model.equals("FARS72_W_KK")|| model.equals("WIZARHAND_M0")){ 
		   if(model.equals("WIZARHAND_Q1") || model.equals("MSM8610") || model.equals("WIZARHAND_Q0")){
			   deviceType = DEVICE_TYPE_Q1;
		   }
	   }else if(model.equals("WIZARPOS_1") || model.equals("WIZARPOS1")){   
		   deviceType = DEVICE_TYPE_W1;
	   } 
	   return deviceType;
   }

	/**
	 * Blocks until another thread calls notifyForWait on the same monitor; a notify sent before
	 * this wait starts is not remembered.
	 */
	protected void waitUntilNotify() throws DeviceException {
		try {
			synchronized (object) {
				object.wait();
			}
		} catch (InterruptedException e) {
			throw new DeviceException("opertation(wait) is interrupted!");
		}
	}

	protected void waitUntilNotifyOrTimeout(int timeout) throws DeviceException {
		try {
			synchronized (object) {
				// Per Object.wait, a timeout of 0 waits with no limit, and the method returns
				// silently when the time runs out, so callers must check their own state
				// afterwards.
				object.wait(timeout);
			}
		} catch (InterruptedException e) {
			throw new DeviceException("opertation(wait) is interrupted!");
		}
	}

	protected void notifyForWait() {
		synchronized (object) {
			// Wakes only one thread waiting on the shared monitor.
			object.notify();
		}
	}

	protected void sleep(long time) throws DeviceException {
		try {
			// Interruption is reported as a DeviceException instead of InterruptedException.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			throw new DeviceException("opertation(sleep) is interrupted!");
		}
	}
  
	
}
