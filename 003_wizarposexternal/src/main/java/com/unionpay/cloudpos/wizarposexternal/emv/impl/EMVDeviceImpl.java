/*
 * Drives a payment card kernel, which is reached through the static native calls and static fields
 * of EMVKernelInterface, and presents it as an EMV device. A caller opens the device, loads
 * terminal settings and the AID and CAPK tables, then calls readCard. A background thread then
 * polls the reader flags and reports the card result to an OperationListener. process steps the
 * kernel one stage at a time: each step resets the kernel's status pair, calls emv_process_next
 * and starts a fresh thread. That thread waits for the new status, calls back into the
 * EMVTransListener for application choice, PIN, online reply or ID check, and advances again until
 * a final onTransResult. Most state lives in static fields shared by every instance and by these
 * threads, including the listener, the transaction data and the card and reader flags.
 */
package com.unionpay.cloudpos.wizarposexternal.emv.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.cloudpos.jniinterface.EMVKernelInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;
import com.unionpay.cloudpos.wizarposexternal.TimeConstants;
import com.unionpay.cloudpos.wizarposexternal.emv.Balance;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVCardLog;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVConstants;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVDevice;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVTermConfig;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVTransData;
import com.unionpay.cloudpos.wizarposexternal.emv.EMVTransListener;
import com.unionpay.cloudpos.wizarposexternal.emv.OnlineResult;
import com.unionpay.cloudpos.wizarposexternal.emv.PINResult;
import com.unionpay.cloudpos.wizarposexternal.emv.impl.SDK_Utils.EMVConstant;
import com.unionpay.cloudpos.wizarposexternal.impl.POSTerminalImpl;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.AIDTable;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.AppUtil;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.CAPKTable;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.EmvByteUtil;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.EmvStringUtil;
import com.unionpay.cloudpos.wizarposexternal.util.EmvSdkUtils.NumberUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * isOpened, the stored terminal config and the AID and CAPK lists belong to each instance. The
 * read listener, the timeout and the application name list are static, so the static
 * ReadCardThread and processNextThread can reach them.
 */
public class EMVDeviceImpl implements EMVDevice, EMVConstants, TimeConstants {
	
	/**
	 * Device-level flag, set by open once the kernel loads. It is separate from
	 * EMVKernelInterface.isOpened(), which tracks the card readers. Nearly every public method
	 * checks this flag first and throws -1 when it is false.
	 */
	private Boolean isOpened = false;
	/**
	 * Captures, at construction, the name of the method two frames up the creating thread's stack.
	 */
	private String tmpMName = Thread.currentThread().getStackTrace()[2].getMethodName();
	private EMVTermConfig termConfig = null;
	
	private static String Tag = "EMV_SDK";
	/**
	 * Holds the caller's raw AID and CAPK arrays. An array is appended only after the kernel
	 * accepts its entry, and the getters hand back these same list objects.
	 */
	private List<byte[]> AidList = new ArrayList<byte[]>();
	private List<byte[]> CapkList = new ArrayList<byte[]>();
	/**
	 * Static so processNextThread can fill it; it is cleared before every candidate list is
	 * parsed.
	 */
	private static List<String> appNameList = new ArrayList<String>();
	
	/**
	 * Read timeout in milliseconds, written by readCard and counted down in 100 ms steps by
	 * ReadCardThread; -1 means wait without limit.
	 */
	private static int sTimeout;
	/**
	 * Listener of the current readCard call, reported to by either ReadCardThread or stopReadCard.
	 */
	private static OperationListener sOperationListener = null;

	/** Hands the listener of the running read to one reporter only: one read, one result. */
	private static synchronized OperationListener takeListener() {
		// The read and the clear happen under the class lock, so a second caller sees null, and
		// both callers check for null before reporting.
		OperationListener listener = sOperationListener;
		sOperationListener = null;
		return listener;
	}
	
	/**
	 * Event codes for SDK_Utils.onCardEvent. Only the insert event is sent from this class, on the
	 * zero-timeout contact path of readCard.
	 */
	static final int SMART_CARD_EVENT_INSERT_CARD = 0;//插卡
	static final int SMART_CARD_EVENT_REMOVE_CARD = 1;//移卡
	static final int SMART_CARD_EVENT_POWERON_ERROR = 9;//无卡操作
	static final int SMART_CARD_EVENT_CONTALESS_HAVE_MORE_CARD = 10;//多非接卡错误
	
	/**
	 * Flags passed as the first argument of emv_set_online_result, paired with the two-byte
	 * response codes built in processNextThread.
	 */
	static final int ONLINE_DENIAL = 0;  //online denial
	static final int ONLINE_SUCCESS = 1; //online success
	
	/**
	 * Transaction type bytes for emv_set_trans_type; the balance query and the log query both use
	 * the card record type.
	 */
	static final byte EMV_TRANS_CARD_RECORD = 0x0a;
	static final byte EMV_TRANS_LOAD_RECORD = 0x0c;
	
	/**
	 * Kernel selectors for emv_set_kernel_type. The query methods choose by channel type, and the
	 * EC path in process chooses by card type.
	 */
	final byte PBOC_KERNAL = 0x01;
	final byte QPBOC_KERNAL = 0x02;
	final byte UPCASH_KERNAL = 0x03;
	
	//交易返回
    static final byte STATUS_ERROR = 0x00;    //交易失败
    /**
     * bStatus values tested by processNextThread. Continue means the kernel waits for input at
     * stage bRetCode, and completion means bRetCode holds the final outcome. Any other value,
     * including the error value above, ends the transaction.
     */
    static final byte STATUS_CONTINUE = 0x01; //交易继续
    static final byte STATUS_COMPLETION = 0x02; //交易完成
	
	//权限验证
    private static boolean checkPermission(Context context, String permission)
            throws SecurityException {
        // Succeeds only when the calling package's manifest requests the permission. Every other
        // outcome leaves as a SecurityException from the catch, including a missing package info
        // or a null requested-permission array failing inside the try.
        String pkg = context.getPackageName();// 当前包
        Log.i(Tag, "pkg:" + pkg);
        try {
            PackageManager pkm = context.getPackageManager();
            PackageInfo pack = pkm.getPackageInfo(pkg,
                    PackageManager.GET_PERMISSIONS);
            String[] permissions = pack.requestedPermissions;
            // Compares each requested permission by exact, case-sensitive string match.
            for (String p : permissions) {
                if (permission.equals(p)) {
                    return true;
                }
            }
            Log.i(Tag, "Not grant permission of:" + permission + " for " + pkg);
            throw new SecurityException("Not grant permission of:" + permission
                    + " for " + pkg);
        } catch (Exception e) {
             throw new SecurityException("Not grant permission of:" + permission
             + " for " + pkg);
        }
    }
     
    @Override
    public void open() throws DeviceException {
      
        String MethodName = Thread.currentThread().getStackTrace()[2]
                .getMethodName();
        
        System.out.println("EMV_SDK," + MethodName);
        try {
            // A missing permission maps to DeviceException -5 before the kernel is touched.
            checkPermission(POSTerminalImpl.getAndoridContext(), "android.permission.CLOUDPOS_EMV");
        } catch (SecurityException e) {
            Log.i(Tag, "NO_PERMISSION 2");
            throw new DeviceException(-5);
        }
        Log.i(Tag, "Get PERMISSION");
        int ret;
        try {
              // Only a zero return from loadEMVKernel leads to kernel initialization and sets
              // isOpened. A nonzero return leaves the device closed without throwing, so the
              // failure shows later as -1 from the other methods. An exception here becomes -1 at
              // once.
              ret = EMVKernelInterface.loadEMVKernel();
              if (ret == 0) {
            	  EMVKernelInterface.emv_kernel_initialize();
                  isOpened = true;
              } else {
                  isOpened = false;
              }
        } catch (Exception e) {
              isOpened = false;
              throw new DeviceException(-1, "open device error");
        }
        
        System.out.println("EMV_SDK," + MethodName + (isOpened ? "success" : "fail"));
    }
      
    @Override
    public void close() throws DeviceException {
     
        String MethodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        
        System.out.println("EMV_SDK," + MethodName+"in");
      
        // Readers are closed before the kernel exits. isOpened is cleared even if either step
        // throws; the failure is then reported as -1.
        try{
        	EMV_Close_AllReder();
        	EMVKernelInterface.exitEMVKernel();
        } catch(Exception e){
        	isOpened = false;
        	throw new DeviceException(-1, "close device error");
        }
        System.out.println("EMV_SDK," + MethodName+"out");
        isOpened = false;
    }
	
    @Override
    public void cancelRequest() throws DeviceException {

    }
	    
    @Override
    public void setTermConfig(EMVTermConfig config) throws DeviceException {
    
        String MethodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        
        System.out.println("EMV_SDK," + MethodName+"in");
        
        if(!isOpened) {
            throw new DeviceException(-1, "EmvDevice did not opened");
        }
   
        /********************************************************************
         *组装终端参数，缓存到EMVKernelInterface.termInfoByte，
         *供emv_terminal_param_set()使用
         *********************************************************************/
        try {
            // Every throw in this try, including the specific -7 messages below, is caught at the
            // end and rethrown as -7 with the generic text "EMVTermConfig error".
            if(config == null) {
                throw new DeviceException(-7, "EMVTermConfig is null");
            }
            // Packs a 77-byte terminal block with this layout: bytes 0–1 country code, 2–9
            // terminal ID, 10–12 a fixed three-character text, 18–19 currency code, 20–22
            // capabilities, 23 terminal type, 24 currency exponent, 25–29 additional capabilities,
            // 30 merchant name length, 31–50 name, 51–52 fixed bytes. Bytes 13–17 and 53–76 stay
            // zero.
            byte[] termInfo = new byte[77];
            if(config.getCountryCode() == null || config.getCountryCode().length() == 0) {
                throw new DeviceException(-7, "getCountryCode err,default:'0156'");
            }
            // fillZero pads the code to four characters, and hexString2bytes packs them so that
            // the first two bytes fill bytes 0–1, as with the "0156" named in the message.
            System.arraycopy(                                       /*终端国家代码                (n3, cpu) 2*/
                    EmvStringUtil.hexString2bytes(
                            EmvStringUtil.fillZero(config.getCountryCode(),4)
                    ), 
                    0, termInfo, 0, 2);    
            if(config.getTermId() == null || config.getTermId().length() != 8){/*Terminal ID (ans 8) 8*/
                throw new DeviceException(-7, "getTermId err");            
            }
            // The ID must be exactly eight characters long; the first eight of its default-charset
            // bytes fill bytes 2–9.
            System.arraycopy(config.getTermId().getBytes(),0, termInfo, 2, 8); 
       
            System.arraycopy("123".getBytes(),
                         0, termInfo, 10, 3); 
           
            if(config.getTransCurrCode() == null || config.getTransCurrCode().length() == 0) {
                throw new DeviceException(-7, "getTransCurrCode err,default:'0156'");            
            }
            System.arraycopy(/*交易货币代码*/
                    EmvStringUtil.hexString2bytes(
                            EmvStringUtil.fillZero(config.getTransCurrCode(),4)
                    ),
                    0, 
                    termInfo/*拷贝*/,
                    18 /*偏移位置*/, 
                    2 /*复制长度*/
           );
            // Requires six hex characters, which become the three capability bytes.
            if(config.getCapability() == null || config.getCapability().length() != 6){/*终端能力(b 3, cpu) 6*/       
                throw new DeviceException(-7, "getCapability err,default:'E0F1C8'");            
            }
            System.arraycopy(EmvStringUtil.hexString2bytes(config.getCapability()),0, termInfo, 20, 3); 

            // Accepts 1 to 99 only: dividing by 100 gives nonzero for 100 and up, and zero or
            // negative values fail the second test. The decimal text is then packed as hex digits,
            // so 22 becomes the byte 0x22.
            if(config.getTermType()/100 != 0 || config.getTermType()<=0) {
                throw new DeviceException(-7, "getTermType err,default:'22'");
            }
            System.arraycopy(/*终端类型*/
                    EmvStringUtil.hexString2bytes(					
                            config.getTermType() + ""
                    ), 
                    0, 
                    termInfo/*拷贝*/,
                    23 /*偏移位置*/, 
                    1 /*复制长度*/
            );
            // Accepts 0 to 99. The value is padded to two digits before packing, so 2 becomes "02"
            // and then the single byte 0x02.
            if(config.getTransCurrExp()/100 != 0 || config.getTransCurrExp()<0) {/*交易货币代码指数                    (n 1, cpu) 0|3*/
                throw new DeviceException(-7, "getTransCurrExp err,Temp:while countrycode='0156',TransCurrExp = '2'");
            }
            System.arraycopy(EmvStringUtil.hexString2bytes(
                    EmvStringUtil.fillZero(config.getTransCurrExp() + "",2)),
                            0, termInfo, 24, 1);  
         
            // Requires ten hex characters, which fill bytes 25–29.
            if(config.getExtCapability() == null || config.getExtCapability().length() != 10) {
                throw new DeviceException(-7, "getCapability err,default:'6000D01001'");           	
            }
            System.arraycopy(/*附加终端能力*/
                    EmvStringUtil.hexString2bytes(
                            config.getExtCapability()
                    ),
                    0, 
                    termInfo/*拷贝*/,
                    25 /*偏移位置*/, 
                    5 /*复制长度*/
            );
           
            // The length byte comes from EmvStringUtil.length of the name and is clamped to 20
            // below; a zero length leaves bytes 31–50 zero.
            termInfo[30] = (byte)EmvStringUtil.length(config.getMerchName()); /*商户名长度*/
          
            if(termInfo[30] > 0 ) {/*商户名称                    (ans 20, T) 20*/
                if(termInfo[30] > 20) {
                    termInfo[30] = 20;
                }
                // The name is copied as GB2312 bytes, taking as many bytes as the clamped length.
                // An unsupported-encoding error is ignored and leaves the name bytes zero.
                try {
                   System.arraycopy(/*商户名称*/
                	config.getMerchName().getBytes("GB2312"),
                           0, 
                           termInfo/*拷贝*/,
                           31 /*偏移位置*/, 
                           termInfo[30] /*复制长度*/
                   );
                } catch (UnsupportedEncodingException e) {
                }
            }
            termInfo[51] = 0x36;                     
            termInfo[52] = 0x00; 
        
            // Copies the block into the kernel interface's static termInfoByte, which the balance
            // and log queries pass to emv_terminal_param_set. The config object is stored only
            // after the whole block has been built.
            System.arraycopy(/*缓存*/
                    termInfo,
                    0, 
                    EMVKernelInterface.termInfoByte/*拷贝*/,
                    0, 
                    termInfo.length /*复制长度*/
           );
      
            System.out.println("EMV_SDK,emv_terminal_param_set:"
                            + EmvStringUtil.toHexString(termInfo));
            termConfig = config;
        } catch(Exception e) {
            throw new DeviceException(-7, "EMVTermConfig error");
        }
        
        System.out.println("EMV_SDK,"+MethodName+"out");
    }
      
    @Override
    public EMVTermConfig getTermConfig() throws DeviceException {
        
        if(!isOpened) {
            throw new DeviceException(-1,"EmvDevice did not opened");
        }
        
        // Returns null until a setTermConfig call has succeeded on this instance.
        if(termConfig == null){
            return null;
        } else {
            return termConfig;
        }
    } 

    @Override
    public void readCard(int timeout, boolean icCard, boolean rfCard,
            OperationListener listener) throws DeviceException {
 
        if(!isOpened) {
            throw new DeviceException(-1,"EmvDevice did not opened");
        }
        
        if(listener == null) {
            throw new DeviceException(-7, "OperationListener is null");
        }
        //1.0 声明反馈类
        EMVCardReaderResultImpl tmpEmvOperationResult = new EMVCardReaderResultImpl();
        // -4 is the answer for both bad-argument cases below; these cases report through the
        // listener instead of throwing.
        tmpEmvOperationResult.setResultCode(-4);
        //2.0参数合法性检测
        if(!icCard && !rfCard) {
            System.out.println("icCard、rfCard is false");
            listener.handleResult(tmpEmvOperationResult);
            return;
        }
        // Negative timeouts other than -1 are rejected. -1 means wait without limit, and 0 takes
        // its own contact-only path.
        if(timeout < 0 && -1 != timeout) {
            listener.handleResult(tmpEmvOperationResult);
            return;
        }
        //3.0读卡寻卡
        EMVKernelInterface.needInit = true;
        int iResult = 0;
        // Stored before any reader is opened, so that ReadCardThread and stopReadCard can find it.
        sOperationListener = listener; 
        //接触寻卡
        if(icCard) {
            //超时为0时直接打开接触读卡器并初始化交易
            if(timeout == 0) {
                // With timeout 0, the contact reader is opened directly and the transaction
                // initialized at once, reporting 1 and an insert event without polling. rfCard is
                // not consulted on this path, and a negative open result reports -4.
                if(EMVKernelInterface.open_reader_ex(1,1 /*flag*/) < 0) {
                    listener.handleResult(tmpEmvOperationResult);
                    return;
                }
                EMVKernelInterface.emv_trans_initialize();
             
                tmpEmvOperationResult.setResultCode(1);
                SDK_Utils.onCardEvent(SMART_CARD_EVENT_INSERT_CARD);
                listener.handleResult(tmpEmvOperationResult);
                return;
            }else {    
                // Otherwise the contact reader is opened for polling. A negative result skips the
                // contactless reader and leads to the -1 report below.
                iResult = EMVKernelInterface.open_reader(1);
            }
        }
        //非接寻卡
        if(0 <= iResult) {
            if(rfCard){
                iResult = EMVKernelInterface.open_reader(2);
            }
        }
        //置EMVKernelInterface open标志，由读卡线程循环判断完成寻卡操作
        if(0 <= iResult) {
            // Raises the reader flag that ReadCardThread polls, except when contactless is
            // requested and a card is already detected. The start decision below depends on the
            // flag alone.
            if(!(rfCard&&EMVKernelInterface.isGettedCard())){/*如果没有成功，就开始读卡*/
                EMVKernelInterface.Opened();
            }
        }else {
        	EMVKernelInterface.Closed();
        }
   
        // With the flag up, the countdown is handed to the static thread; otherwise the listener
        // gets -1 immediately.
        if(EMVKernelInterface.isOpened()) {
        	sTimeout = timeout;
        	new ReadCardThread().start();
       } else {
            tmpEmvOperationResult.setResultCode(-1);
            listener.handleResult(tmpEmvOperationResult);
       }
    }
   
    /*
     * Emv处理下一步操作的线程，等待内核返回状态后回调监听器
     */
    private class processNextThread extends Thread {
    	@Override
    	public void run() {
        // Polls every 100 ms until bStatus leaves the -1 that EMVProcessNext set before advancing.
        // Each handled stage ends the thread: most stages first report onTransResult or call
        // EMVProcessNext, which starts the next thread. Listener callbacks run on this thread, and
        // the kernel is not advanced until they return.
        while(true){
           AppUtil.trySleep(100);
           Log.d(Tag , "processNextThread try sleep");

            if ( EMVKernelInterface.bStatus != -1) {        /*for no first call processNext*/
                OnlineResult tmpOnlineResult;
                
                Log.i(Tag,"EMVKernelInterface.bStatus:"+EMVKernelInterface.bStatus);
                Log.i(Tag,"EMVKernelInterface.bRetCode:"+EMVKernelInterface.bRetCode);
                
                if ( STATUS_CONTINUE == EMVKernelInterface.bStatus ) {
                    byte[] tvr ;
                    switch (EMVKernelInterface.bRetCode) {
                    case EMVConstant.EMV_CANDIDATE_LIST:/*用户选择应用程序*/{
                        byte[] candidateList = new byte[300] , appName;
                        int n;
                        int i , j = 0 , k=0;
                        appNameList.clear();        //为了保证每次选择前均是新的列表。
                        
                        n = EMVKernelInterface.emv_get_candidate_list(candidateList,candidateList.length);        /*获取候选列表*/
                        // Entries are length-prefixed: one length byte, then that many name bytes.
                        // For example, with n = 2 and bytes 03 41 42 43 02 44 45, the names are
                        // "ABC" and "DE" and j ends at 7. An entry that would run past the
                        // 300-byte buffer stops the parsing.
                        for (i=0;i<n && j<candidateList.length;i++) {
                            int len = candidateList[j] & 0xFF;
                            k=j+1;
                            if (k + len > candidateList.length) {
                                break;
                            }
                            appName = new byte[len];
                            System.arraycopy(candidateList, k, appName, 0, len);
                            j = k + len;
                            appNameList.add(new String(appName));
                        }
                        
                        Log.i(Tag,"before onWaitAppSelect");
                        /*
                         * 应用选择
                         */
                        int AppIndex = EMVKernelInterface.sEmvTransListener
                                            .onWaitAppSelect(appNameList, true );                        
                        Log.i(Tag,"after onWaitAppSelect,AppIndex:"+AppIndex);
                        // A negative index sets no choice, but the kernel is still advanced.
                        if (0 <= AppIndex) {                         
                            EMVKernelInterface.emv_set_candidate_list_result(AppIndex);
                        }
                        EMVProcessNext(true);
                    }
                    break;
                case EMVConstant.EMV_READ_APP_DATA:
                    EMVProcessNext(true);
                    break;
                case EMVConstant.EMV_DATA_AUTH: /*卡片认证时检查TVR*/
                    // The TVR (tag 95, five bytes) is checked only when the transaction data asks
                    // for card authentication. Any bit of mask 0x4C set in its first byte ends the
                    // transaction as failure 1 with the hex text of 0x08, without advancing the
                    // kernel.
                    if (EMVKernelInterface.sEMVTransData.isCardAuth() == true) {
                        tvr= new byte[5];
                        EMVKernelInterface.emv_get_tag_data(0x95, tvr, tvr.length);
                        if ((tvr[0] & 0x4C) != 0) {
                            Log.i(Tag,"onTransResult,Result:"+EmvStringUtil.toHexString((byte)0x08));
                            EMVKernelInterface.sEmvTransListener.onTransResult(1,EmvStringUtil.toHexString((byte)0x08));
                            return ;
                        }
                    }
                    
                    EMVProcessNext(true);
                    
                    break;
                // Stage 5 is matched as a literal. The card number is confirmed, at most once per
                // transaction, and the kernel is advanced.
                case 5: /*确认卡号*/
                    ConfirmAppCard();
                    EMVProcessNext(true);                        
                    break;
                case EMVConstant.EMV_ONLINE_ENC_PIN: {/*输入联机密码*/
                    ConfirmAppCard();
                    // Flow 2 stops the transaction as success 0 with an empty description before
                    // any PIN prompt, leaving the kernel at this stage.
                    if (EMVKernelInterface.sEMVTransData.getFlow() == 2) {
                        Log.i(Tag, "onTransResult:0");
                        EMVKernelInterface.sEmvTransListener.onTransResult(0, "");
                        return;
                    }

                String aid="";
                byte[] aidBytes=new byte[100];
                // If tag 9F06 is absent, aid stays empty and differs from the literal, so the PIN
                // is requested. Only an AID equal to the literal ends the transaction with 0B.
                if(EMVKernelInterface.emv_is_tag_present(0x9F06)>=0){
                	int btBuffLen=EMVKernelInterface.emv_get_tag_data(0x9F06, aidBytes, aidBytes.length);
                	aid = EmvStringUtil.toHexString(aidBytes, 0, btBuffLen, false);
                }
                if (aid!=null && !aid.equals("A000000333010106") ) {
                	PINResult tmpPinResult;
                	// Callback codes 0x00 and 0x01 continue, reported to the kernel as PIN entered
                	// (1) and not entered (0). A null result or any other code ends as failure 1
                	// with the hex text of 0x0F. isPinInputed is set either way, so the online
                	// stage does not prompt again.
                	tmpPinResult = EMVKernelInterface.sEmvTransListener.onCardHolderPwd(true, 0x03);
 
                	EMVKernelInterface.isPinInputed = true;
                	if (tmpPinResult != null
                			&& (tmpPinResult.getResultCode() == 0x00 || tmpPinResult.getResultCode() == 0x01)) {
                			
                			Log.i(Tag, "tmpPinResult.getResultCode=" + tmpPinResult.getResultCode());
                			Log.i(Tag, "tmpPinResult.getPindata=" + (tmpPinResult.getPindata() != null ? "***" : "null"));
                			
                			if (tmpPinResult.getResultCode() == 0x00) {
                				EMVKernelInterface.emv_set_online_pin_entered(1);
                			} else {
                				EMVKernelInterface.emv_set_online_pin_entered(0);
                			}
                			EMVProcessNext(true);
                			break;
                	} else {
                			Log.i(Tag, "tmpPinResult is null or canceled");
                            Log.i(Tag,"onTransResult:1");
                            EMVKernelInterface.sEmvTransListener.onTransResult(1,EmvStringUtil.toHexString((byte)0x0F));
                            return ;
                	}
                }else {
                	Log.i(Tag,"onTransResult:1");
                    EMVKernelInterface.sEmvTransListener.onTransResult(1,EmvStringUtil.toHexString((byte)0x0B));
                    return ;
                }
                }
                // Bypass requests are always confirmed with 1.
                case EMVConstant.EMV_PIN_BYPASS_CONFIRM:
                    /*PIN bypass 一律确认跳过*/
                    EMVKernelInterface.emv_set_pin_bypass_confirmed(1);
                   
                    EMVProcessNext(true);
                    break;
                case EMVConstant.EMV_PROCESS_ONLINE: {/*联机交易*/
                    ConfirmAppCard();
                    // Same flow-2 exit as in the PIN stage.
                    if (EMVKernelInterface.sEMVTransData.getFlow() == 2) {
                        Log.i(Tag, "onTransResult:0");
                        EMVKernelInterface.sEmvTransListener.onTransResult(0, "");
                        return;
                    }
                                    
                	// Prompts only when the PIN stage has not already done so, with the same
                	// outcome rules. Here the kernel is not advanced after the PIN; the online
                	// callback follows in the same pass.
                	if (!EMVKernelInterface.isPinInputed) {
                		PINResult tmpPinResult;
                        tmpPinResult = EMVKernelInterface.sEmvTransListener.onCardHolderPwd(true, 0x03);
                         
                         EMVKernelInterface.isPinInputed = true;
                         if (tmpPinResult != null
                         		&& (tmpPinResult.getResultCode() == 0x00 || tmpPinResult.getResultCode() == 0x01)) {
                         		
                         		Log.i(Tag, "tmpPinResult.getResultCode=" + tmpPinResult.getResultCode());
                         		Log.i(Tag, "tmpPinResult.getPindata=" + (tmpPinResult.getPindata() != null ? "***" : "null"));
                         		
                         		if (tmpPinResult.getResultCode() == 0x00) {
                         			EMVKernelInterface.emv_set_online_pin_entered(1);
                         		} else {
                         			EMVKernelInterface.emv_set_online_pin_entered(0);
                         		}
                         		
                         } else {
                         		 Log.i(Tag, "tmpPinResult is null or canceled");
                                 Log.i(Tag,"onTransResult:1");
                                 EMVKernelInterface.sEmvTransListener.onTransResult(1,EmvStringUtil.toHexString((byte)0x0F));
             
                                 return ;
                         }
                        
                	}
                    
                   // Applies the same AID gate as the PIN stage; an AID that passes runs
                   // onOnlineProc on this thread.
                   String aid="";
                    byte[] aidBytes=new byte[100];
                	if(EMVKernelInterface.emv_is_tag_present(0x9F06)>=0){
					   int btBuffLen=EMVKernelInterface.emv_get_tag_data(0x9F06, aidBytes, aidBytes.length);
					   aid = EmvStringUtil.toHexString(aidBytes, 0, btBuffLen, false);
					}
				   if (aid!=null && !aid.equals("A000000333010106")) {
					   tmpOnlineResult = EMVKernelInterface.sEmvTransListener.onOnlineProc();
					   Log.i(Tag, "after onOnlineProc");
					} else {
						Log.i(Tag,"onTransResult:1");
                        EMVKernelInterface.sEmvTransListener.onTransResult(1,EmvStringUtil.toHexString((byte)0x0B));
                        return ;
					}

				if (tmpOnlineResult == null) {
					Log.i(Tag, "tmpOnlineResult is null");
					Log.i(Tag, "onTransResult:1");
					EMVKernelInterface.sEmvTransListener.onTransResult(1,
							EmvStringUtil.toHexString((byte) 0x0F));
					return;
				}
                   
                   Log.i(Tag, "tmpOnlineResult.getResultCode():" + tmpOnlineResult.getResultCode());
                   Log.i(Tag, "tmpOnlineResult.getField39():" + tmpOnlineResult.getField39());
                   Log.i(Tag, "tmpOnlineResult.getField55:" + tmpOnlineResult.getField55());
                   
                   // The reply is rejected as failure 1 with 0x0F when field 39 is null, empty or
                   // four bytes long, or when field 55 is null. Only after these checks is the
                   // result code read.
                   if (tmpOnlineResult.getField39() == null || tmpOnlineResult.getField39().length == 0 
                		   || tmpOnlineResult.getField39().length == 4 || tmpOnlineResult.getField55() == null) {
                	   Log.i(Tag,"onTransResult:1");
                       EMVKernelInterface.sEmvTransListener.onTransResult(1,EmvStringUtil.toHexString((byte)0x0F));
                       return ;
                   }
                   
                   // Code 0 sends the kernel an online success with the ASCII response code "00",
                   // and -2 sends a denial with "05"; both pass the field 55 bytes along. -1 fails
                   // with 0x0F. Any other code ends this thread without reporting or advancing.
                   if (tmpOnlineResult.getResultCode() == 0x00) {
                		   byte[] tmpField55;
                             if (tmpOnlineResult.getField55() == null) {
                              tmpField55 = new byte[0];
                          } else {
                              tmpField55 = tmpOnlineResult.getField55();
                          }
                             EMVKernelInterface.emv_set_online_result(ONLINE_SUCCESS,new byte[]{0x30, 0x30},tmpField55, tmpField55.length);
                             
                             EMVProcessNext(true);
                             break;
                   } else if (tmpOnlineResult.getResultCode() == -2) {
                		   byte[] tmpField55;
                           if (tmpOnlineResult.getField55() == null) {
                                tmpField55 = new byte[0];
                            } else {
                                tmpField55 = tmpOnlineResult.getField55();
                            }
                             EMVKernelInterface.emv_set_online_result(ONLINE_DENIAL,new byte[]{0x30, 0x35},tmpField55, tmpField55.length);
                             EMVProcessNext(true);
                             break;
                   } else if (tmpOnlineResult.getResultCode() == -1) {
                		   Log.i(Tag,"onTransResult:1");
                           EMVKernelInterface.sEmvTransListener.onTransResult(1, EmvStringUtil.toHexString((byte)0x0F));
                           return ;
                   } else {
                           break;
                   }
                }
                case EMVConstant.EMV_ID_CHECK:/*证件号码确认*/
                    String certtype;
                    int iRet;
                    byte[] ACertType=new byte[1];
                    byte[] ACertCode=new byte[40];
                    // Reads one type byte from tag 9F62 and up to 40 bytes from tag 9F61.
                    EMVKernelInterface.emv_get_tag_data(0x9F62, ACertType, 1);
                    EMVKernelInterface.emv_get_tag_data(0x9F61, ACertCode, 40);
                    
                    String[] IDType = {"身份证", "军官证", "护照", "入境证", "临时身份证", "其它"};
                    // The type byte indexes the six labels: 2 picks the third label, while
                    // negative values and values of 6 or more give an empty label. The listener
                    // receives the number as text together with the label.
                    certtype = ((ACertType[0] >= 0) && (ACertType[0] < IDType.length)) ? IDType[ACertType[0]] : "";
                                
                    Log.i(Tag,"before onCertVerfiy,certtype:" + ACertType[0] + "." + certtype);
                    iRet=EMVKernelInterface.sEmvTransListener.onCertVerfiy(ACertType[0]+"", certtype);
                    
                    // A zero reply marks the check as passed (1) and anything else as failed (0);
                    // the kernel is advanced either way.
                    if (0 == iRet) {
						EMVKernelInterface.emv_set_id_check_result(1);
					} else {
						EMVKernelInterface.emv_set_id_check_result(0);
					}
                    Log.i(Tag,"after onCertVerfiy");
                    
                    EMVProcessNext(true);
                      
                    break;               
                // Stages not listed above are advanced without a callback.
                default:
                    EMVProcessNext(true);
                    break;
                }
                return;
                } else if (STATUS_COMPLETION == EMVKernelInterface.bStatus) {
                	String desc = "";
                    int iResult = 1;
                                
                    switch (EMVKernelInterface.bRetCode) {
                    case EMVConstant.APPROVE_OFFLINE:
                        ConfirmAppCard();
                        
                        iResult = 0;
                        desc = "APPROVE_OFFLINE";
                        break;
                    case EMVConstant.APPROVE_ONLINE:
                        
                        if (EMVKernelInterface.isUpcashLoad) {
                                

                            // For a load, tag DF31 must be present and the first byte of its value
                            // must be 0x20; otherwise the approval is reported as failure 1. The
                            // balance reload is requested before the tag is read.
                            int idx = EMVKernelInterface.emv_is_tag_present(0xDF31);
                            if (idx < 0) {
                                iResult = 1;
                                desc = "APPROVE_ONLINE,but script failed";
                                break;
                            }
                                
                            EMVKernelInterface.emv_reload_upcash_balance();
                                
                            byte[] tagData = new byte[100];
                            String StrscriptResult;
                            byte[] byteScriptResult;
                            int tagDataLength = EMVKernelInterface.emv_get_tag_data(0xDF31, tagData, tagData.length);
                            StrscriptResult = EmvStringUtil.toHexString(tagData, 0, tagDataLength, false);
                            byteScriptResult = EmvStringUtil.hexString2bytes(StrscriptResult);
                                

                            if ((byteScriptResult == null) || (byteScriptResult[0] != 0x20)) {
                                iResult = 1;
                                desc = "APPROVE_ONLINE,but script failed";
                                break;
                            }
                        }
                                    
                        iResult = 0;
                        desc = "APPROVE_ONLINE";
                        break;
                    
                    case EMVConstant.DECLINE_OFFLINE:
                        iResult = 1;
                        desc = "DECLINE_OFFLINE";
                        break;
                    case EMVConstant.DECLINE_ONLINE:
                        iResult = 1;
                        desc = "DECLINE_ONLINE";
                        break;
                    default:
                        break;
                    }
                    Log.i(Tag,"onTransResult:"+iResult );
                    EMVKernelInterface.sEmvTransListener.onTransResult(iResult, desc);
                    return;
                } else {
                	// Any status other than continue or completion, such as the error status,
                	// reports failure 1 with the hex text of bRetCode.
                	Log.i(Tag,"onTransResult:1");
                    EMVKernelInterface.sEmvTransListener.onTransResult(1, EmvStringUtil.toHexString(EMVKernelInterface.bRetCode));
                    return ;
                }
            }
        // Reached only while bStatus is still -1. The loop ends when the readers have been closed,
        // so a stop or close ends a pending wait without a callback.
        if(!EMVKernelInterface.isOpened()) break;
          }
  
     	}
    }
   
    /*
     * 读卡线程
     */
	private static class ReadCardThread extends Thread {
		@Override
		public void run() {
			Log.i(Tag, "ReadCardThread,sTimeout=" + sTimeout);
			final int step = 100;
			final int wiatUnlimited = 99999999;

			// -1 becomes 99999999 ms, roughly 27.8 hours of polling.
			if (-1 == sTimeout) {
				sTimeout = wiatUnlimited;
			}
			// Each pass subtracts 100 and then sleeps 100 ms, and the loop runs while the
			// remainder is 0 or more. A 3000 ms timeout therefore allows 31 passes, from 3000 down
			// to 0, before ending at -100. The loop also stops once a card is detected or the
			// reader flag drops.
			while (sTimeout >= 0 && !EMVKernelInterface.isGettedCard()
					&& EMVKernelInterface.isOpened()) { /* 阻塞寻卡 */
				sTimeout -= step;

				AppUtil.trySleep(step);
			}

			// A stop through stopReadCard also ends the loop; stopReadCard takes the listener
			// before it closes the readers, so a stopped read gets its 2 and no -4 from here.
			if (!EMVKernelInterface.isGettedCard()) {
				// On timeout the readers are closed, and the listener, if still held, gets -4.
				EMV_Close_AllReder();
				EMVKernelInterface.Closed();

				EMVCardReaderResultImpl tEmvOperationResult;
				tEmvOperationResult = new EMVCardReaderResultImpl();
				tEmvOperationResult.setResultCode(-4);
				OperationListener listener = takeListener();
				if (listener != null) listener.handleResult(tEmvOperationResult);
			} else {

				EMVCardReaderResultImpl tEmvOperationResult = new EMVCardReaderResultImpl();

				// A detected card, contact or contactless, starts the transaction and reports 1.
				EMVKernelInterface.emv_trans_initialize();

				tEmvOperationResult.setResultCode(1);// 对于非接接触都是1.
				
				sOperationListener.handleResult(tEmvOperationResult);
			}
		}
	}
	
	@Override
	public void stopReadCard() throws DeviceException {
	
	    if(!isOpened) {
	        throw new DeviceException(-1,"EmvDevice did not opened");
	    }

	    String MethodName = Thread.currentThread().getStackTrace()[2].getMethodName();
	    
	    System.out.println("EMV_SDK,"+MethodName+"in");
	    
	    
	    // Acts only while the reader flag is up; otherwise it returns without any callback. Result
	    // 2 marks a stop.
	    if (EMVKernelInterface.isOpened()) {
	        OperationListener listener = takeListener();
	        EMV_Close_AllReder();
	        EMVKernelInterface.Closed();
	        
	        EMVCardReaderResultImpl tEmvOperationResult = new EMVCardReaderResultImpl();
	        tEmvOperationResult.setResultCode(2);
	        if (listener != null) listener.handleResult(tEmvOperationResult);
	        
	    }
	}
      
    @Override
    public void process(EMVTransData transData, EMVTransListener listener)
            throws DeviceException {
         
        // Passes if either the device flag or the reader flag is set. With no detected card,
        // process returns silently and the listener is never called.
        if(!isOpened && !EMVKernelInterface.isOpened()) {
            throw new DeviceException(-1,"EmvDevice did not opened");
        }
        
        if(!EMVKernelInterface.isGettedCard()) {
            return;
        }
        
        // The listener and data go into static fields read by processNextThread and
        // ConfirmAppCard. process returns at once, and every result arrives on background threads.
        EMVKernelInterface.sEmvTransListener = listener;
        EMVKernelInterface.sEMVTransData = transData;
        
        // Set by readCard, so the kernel setup runs after each new read.
        if(EMVKernelInterface.needInit) {
            SDK_Utils.initEMV();
        }

        if(EMVKernelInterface.sEMVTransData.isSupportEC()) {
            new Thread() {
                @Override
                public void run(){
                    // The EC path calls onConfirmEC on a new thread; a nonzero answer ends the
                    // transaction as failure 1 with 0x0F and leaves the kernel unadvanced.
                    int iResult = EMVKernelInterface.sEmvTransListener.onConfirmEC();
                    if( 0 != iResult){
                    	Log.i(Tag,"onTransResult:1");
                        EMVKernelInterface.sEmvTransListener.onTransResult(1,EmvStringUtil.toHexString((byte)0x0F));
                        return ;
                    }
                    
                    // Card type 1 selects the UPCASH kernel and type 2 the QPBOC kernel; other
                    // types keep the kernel's current choice.
                    switch(EMVKernelInterface.get_card_type()){
                    case 1:
                        
                        EMVKernelInterface.emv_set_kernel_type(UPCASH_KERNAL);
                        break;
                    case 2:
                        
                        EMVKernelInterface.emv_set_kernel_type(QPBOC_KERNAL);
                        break;
                    default:
                        
                        break;
                    }
                    
                    EMVProcessNext(true);
                
                } 
             }.start(); 
        }else {
            
            EMVProcessNext(true);
        }

    }
      
    @Override
    public void setTLV(int tag, byte[] value) throws DeviceException {

        if(!isOpened){
            throw new DeviceException(-1,"EmvDevice did not opened");
        }
        
        // A non-positive tag or a null or empty value gives -7. A negative kernel return also
        // gives -7, but its message is replaced by the catch's "value error".
        if(tag <= 0 || value == null || value.length == 0){
            throw new DeviceException(-7);
        }
        
        try {
            if(EMVKernelInterface.emv_set_tag_data(tag, value, value.length)<0){
                throw new DeviceException(-7,"setTLV err");
            }
        } catch (Exception e) {
            throw new DeviceException(-7,"value error");
        }
    }
      
    @Override
    public byte[] getTLVList(List<Integer> tags) throws DeviceException {

       Log.i(Tag,"getTLVList in");
        
       // Also requires a card type above 0, reported with the same -1.
       if(!isOpened || EMVKernelInterface.get_card_type() <= 0){
            throw new DeviceException(-1,"EmvDevice did not opened");
       } 
       
        byte[] returnByte = null;
       
        try{
            // The kernel always receives all 32 slots, with unused ones zero. More than 32 tags
            // overrun the array inside the try and surface as -7.
            int[] tmpTags = new int[32];
            
            for(int i = 0; i < tags.size(); i++) {

                tmpTags[i] = tags.get(i);
            }
            
            byte[] TagList =  new byte[1024];
            int length = EMVKernelInterface.emv_get_tag_list_data(tmpTags, tmpTags.length, TagList, TagList.length);
            
            // Only the filled part of the 1024-byte buffer is returned. A zero or negative length
            // leaves returnByte null, and -7 is thrown.
            if(length > 0) {
                returnByte = new byte[length];
                System.arraycopy(TagList, 0, returnByte, 0, length);         
            }
        } catch(Exception e){
            throw new DeviceException(-7,"tags error");
        }
       
       if(null == returnByte){
           throw new DeviceException(-7,"tags error");
       } else{

           Log.i(Tag,"getTLVList out");
           return returnByte;
       }
    }
      
    @Override
    public byte[] getTLV(int tag) throws DeviceException {
    	
    	if (!isOpened) {
    		throw new DeviceException(-1,"EmvDevice did not opened");
        } 
    	
    	byte[] tmpByte = new byte[512];
    	int tagDataLength = EMVKernelInterface.emv_get_tag_data(tag, tmpByte, tmpByte.length);
    	
    	if(tagDataLength > 0) {
    		// Builds the tag, then one length byte, then the value. Tags above 255 take two bytes
    		// from intToByte4 and others take one, so a two-byte tag with a 6-byte value yields 9
    		// bytes.
    		byte[] outByte = new byte[1+(tag > 255 ? 2 : 1)+tagDataLength];
    		//tag
    		if(tag > 255) {
    			System.arraycopy(NumberUtil.intToByte4(tag), 2, 
    					outByte, 0, 2);
    			System.arraycopy(NumberUtil.intToByte4(tagDataLength), 3, 
    					outByte, 2, 1);
    			System.arraycopy(tmpByte, 0, 
    					outByte, 3, tagDataLength);
    		} else {
    			System.arraycopy(NumberUtil.intToByte4(tag), 3, 
    					outByte, 0, 1);
    			System.arraycopy(NumberUtil.intToByte4(tagDataLength), 3, 
    					outByte, 1, 1);
    			System.arraycopy(tmpByte, 0, 
    					outByte, 2, tagDataLength);
    		}
    		Log.i(Tag,"after getTlv,tag="+tag+",value="+EmvStringUtil.toHexString(outByte));
    		return outByte;
    	} else {
    		Log.w(Tag,"after getTlv,tag="+tag+",value=null");
    		// No data, or a kernel error, returns null instead of throwing.
    		return null;
    	}
    }
      
    @Override
    public Balance queryECBalance(int channelType) throws DeviceException {
 
        Log.i(Tag,"queryECBalance in");
        if(!isOpened){
            throw new DeviceException(-1,"EmvDevice did not opened");
        }
        
        // The channel must equal the detected card type minus one: card type 1 goes with channel 0
        // and type 2 with channel 1. A mismatch, or no card, returns null.
        if(!EMVKernelInterface.isGettedCard() || channelType != EMVKernelInterface.get_card_type() -1){
            Log.i(Tag,"queryECBalance out,return null");
            return null;
        }
        
        Balance tmpBalance = new Balance();

        switch (channelType) {
        case 0:
            
            EMVKernelInterface.emv_set_kernel_type(PBOC_KERNAL);
            break;
        case 1:
            
            EMVKernelInterface.emv_set_kernel_type(QPBOC_KERNAL);
            break;
        default:
            throw new DeviceException(-7,"Unknow channelType");
        }
        
        if(EMVKernelInterface.termInfoByte == null){
            throw new DeviceException(-7,"emv_terminal_param_set(null)");
        }

        // Loads the block built by setTermConfig, then sets the card-record transaction type; the
        // kernel status is checked afterwards.
        EMVKernelInterface.emv_terminal_param_set(EMVKernelInterface.termInfoByte);
        EMVKernelInterface.emv_set_trans_type(EMV_TRANS_CARD_RECORD);
        // A kernel error status throws, using bRetCode as the DeviceException code.
        if (EMVKernelInterface.bStatus != STATUS_ERROR) {
           Log.i(Tag,"queryECBalance continue");
           byte[] balance = new byte[6];
           byte[] secondBal = null;
           byte[] currency = null;
           byte[] secondCurrency = null;
           
           // The balance reload is requested before tag 9F79 is read. The currency and
           // second-balance tags are read only when present.
           EMVKernelInterface.emv_reload_upcash_balance();
           
           EMVKernelInterface.emv_get_tag_data(0x9F79, balance, balance.length);
           if (EMVKernelInterface.emv_is_tag_present(0x9F51) >= 0) {
               currency = new byte[2];
               EMVKernelInterface.emv_get_tag_data(0x9F51, currency, currency.length);
           }
           if (EMVKernelInterface.emv_is_tag_present(0xDF71) >= 0) {
               secondCurrency = new byte[2];
               EMVKernelInterface.emv_get_tag_data(0xDF71, secondCurrency, secondCurrency.length);
           }
           if (EMVKernelInterface.emv_is_tag_present(0xDF79) >= 0) {
               secondBal = new byte[6];
               EMVKernelInterface.emv_get_tag_data(0xDF79, secondBal, secondBal.length);
           }
           
           // Each balance is six bytes whose hex text is parsed as decimal, so 00 00 00 01 23 45
           // gives 12345. Currency codes go through bcdToInt, so 01 56 gives 156. Missing second
           // values give 0 and an empty code, while the first balance is always parsed.
           tmpBalance.setFirstCurrencyBalance((balance != null) ? Integer.parseInt(EmvByteUtil.arrayToHexStr(balance)) : 0);
           tmpBalance.setFirstCurrencyCode((currency != null) ? EmvByteUtil.bcdToInt(currency) + "" : "");
           tmpBalance.setSecondCurrencyBalance((secondBal != null) ? Integer.parseInt(EmvByteUtil.arrayToHexStr(secondBal)) : 0);
           tmpBalance.setSecondCurrencyCode((secondCurrency != null) ? EmvByteUtil.bcdToInt(secondCurrency) + "" : "");
        } else {
            throw new DeviceException(EMVKernelInterface.bRetCode, "Kernal ERROR");
        }

        Log.i(Tag,"queryECBalance  out");
        return tmpBalance;
    }
      
    @Override
    public List<EMVCardLog> queryLogRecord(int channelType) throws DeviceException {
        
        if(!isOpened){
            throw new DeviceException(-1,"EmvDevice did not opened");
        }
        
        List<EMVCardLog> tmpLstEmvCardLogs = new ArrayList<EMVCardLog>();
        // Uses the same channel rule as queryECBalance; a mismatch returns null, not an empty
        // list.
        if(!EMVKernelInterface.isGettedCard() || channelType != EMVKernelInterface.get_card_type() -1){
            return null;
        }
        
        switch (channelType) {
        case 0:
            
            EMVKernelInterface.emv_set_kernel_type(PBOC_KERNAL);
            break;
        case 1:
            
            EMVKernelInterface.emv_set_kernel_type(QPBOC_KERNAL);
            break;
        default:
            throw new DeviceException(-7,"Unknow channelType");
        }
        
        if(EMVKernelInterface.termInfoByte == null){
            throw new DeviceException(-7,"emv_terminal_param_set(null)");
        }

        EMVKernelInterface.emv_terminal_param_set(EMVKernelInterface.termInfoByte);
        EMVKernelInterface.emv_set_trans_type(EMV_TRANS_CARD_RECORD);
        
        if (EMVKernelInterface.bStatus != STATUS_ERROR) {
            byte[] transYear = new byte[2];
            // This fixed first byte is placed before each record's one-byte year, so the date text
            // has eight hex digits.
            transYear[0] = 0x20;
            byte[] transDate = new byte[2];
            byte[] transTime = new byte[3];
            byte[] authAmount = new byte[6];
            byte[] otherAmount = new byte[6];
            byte[] termCountryCode = new byte[2];
            byte[] transCurrencyCode = new byte[2]; 
            byte[] merchantName = new byte[20];
            byte bTransType;
            byte[] atc = new byte[2];
            
            // Leaves room for ten records of 45 bytes; the loop stops at the kernel's count or at
            // the tenth record, whichever comes first.
            byte[] recordList = new byte[45*10];
            int offset = 0;
            EMVCardLog tmpEmvCardLog = null;
            int iTransCounts = EMVKernelInterface.emv_get_card_record(recordList, recordList.length);

            for(int i=0; i<iTransCounts && (i + 1) * 45 <= recordList.length; i++) {
                offset = i * 45;
                tmpEmvCardLog = new EMVCardLog();
                
                // Record layout: 0 year, 1–2 date, 3–5 time, 6–11 amount, 12–17 other amount,
                // 18–19 country code, 20–21 currency code, 22–41 merchant name, 42 type, 43–44
                // counter. The scratch arrays are reused, since every field is overwritten for
                // each record.
                System.arraycopy(recordList, offset, transYear, 1, 1);
                System.arraycopy(recordList, offset+1, transDate, 0, 2);
                System.arraycopy(recordList, offset+3, transTime, 0, 3);
                System.arraycopy(recordList, offset+6, authAmount, 0, 6);
                System.arraycopy(recordList, offset+12, otherAmount, 0, 6);
                System.arraycopy(recordList, offset+18, termCountryCode, 0, 2);
                System.arraycopy(recordList, offset+20, transCurrencyCode, 0, 2);
                System.arraycopy(recordList, offset+22, merchantName, 0, 20);
                bTransType = recordList[offset+42];
                System.arraycopy(recordList, offset+43, atc, 0, 2); 
                
                // The amount's hex text is parsed as a decimal long, so 00 00 00 00 10 00 gives
                // 1000; the other amount goes through AppUtil.toAmount instead.
                tmpEmvCardLog.setAmount(Long.parseLong(EmvStringUtil.toHexString(authAmount,false)));
                tmpEmvCardLog.setAmountExist(true);             
                tmpEmvCardLog.setATC(EmvStringUtil.toHexString(atc));
                tmpEmvCardLog.setATCExist(true);
                tmpEmvCardLog.setCountryCode(EmvStringUtil.toHexString(termCountryCode));
                tmpEmvCardLog.setCountryCodeExist(true);
                tmpEmvCardLog.setCurrencyCode(EmvStringUtil.toHexString(transCurrencyCode));
                tmpEmvCardLog.setCurrencyExist(true);
                try {
                    // All 20 name bytes are decoded, so zero padding becomes NUL characters in the
                    // string.
                    tmpEmvCardLog.setMerchName(new String(merchantName,"GB2312"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                tmpEmvCardLog.setMerchNameExist(true);
                tmpEmvCardLog.setOtherAmount(AppUtil.toAmount(otherAmount));
                tmpEmvCardLog.setOtherAmountExist(true);
                tmpEmvCardLog.setTransDate(EmvStringUtil.toHexString(transYear)+EmvStringUtil.toHexString(transDate));
                tmpEmvCardLog.setDateExist(true);
                tmpEmvCardLog.setTransTime(EmvStringUtil.toHexString(transTime));
                tmpEmvCardLog.setTimeExist(true);
                tmpEmvCardLog.setTransType(bTransType);
                tmpEmvCardLog.setTransTypeExist(true);
                
                tmpLstEmvCardLogs.add(tmpEmvCardLog);
            }
        } else {
            throw new DeviceException(EMVKernelInterface.bRetCode, "Kernal ERROR");
        }

        return tmpLstEmvCardLogs;
    }

      
    @Override
    public void setAIDParam(byte[] AIDParam) throws DeviceException {

        if(!isOpened){
            throw new DeviceException(-1,"EmvDevice did not opened");
        }
        
        if(AIDParam == null){
            throw new DeviceException(-7);
        }

        try {
            byte[] aidInfo;
            // SDK_Utils.getEMVParamInfo converts the raw parameter into the kernel's buffer. Any
            // failure, including a negative kernel return, ends as -7 "setAIDParam err", and the
            // list grows only on success.
            AIDTable tmpAid = SDK_Utils.getEMVParamInfo(AIDParam);
            aidInfo = tmpAid.getDataBuffer();
            if(EMVKernelInterface.emv_aidparam_add(aidInfo, aidInfo.length)<0){
                throw new DeviceException(-7,"setAIDParam err,please clearAIDParam and check @param AIDParam");
            }
            AidList.add(AIDParam);
        } catch (Exception e) {
            throw new DeviceException(-7,"setAIDParam err");
        }
    }
      
    @Override
    public List<byte[]> getAIDParam() throws DeviceException {

        if(!isOpened){
            throw new DeviceException(-1,"EmvDevice did not opened");
        }
        // Returns the field itself, so changes made by the caller show up in later calls.
        return AidList;
    }
      
    @Override
    public void clearAIDParam() throws DeviceException {

        if(!isOpened){
            throw new DeviceException(-1,"EmvDevice did not opened");
        }

        try {
            // The kernel table is cleared first; the list is emptied only if that call does not
            // throw.
            EMVKernelInterface.emv_aidparam_clear();
            AidList.clear();
        } catch (Exception e) {
            throw new DeviceException(-1);
        }
    }
      
    @Override
    public void setCAPKParam(byte[] CAPKParam) throws DeviceException {

        if(!isOpened){
            throw new DeviceException(-1,"EmvDevice did not opened");
        }
        
        if(CAPKParam == null){
            throw new DeviceException(-7);
        }
        // Unlike in setAIDParam, the conversion runs outside a try. The entry is sent only when
        // its modulus is non-empty; otherwise the method throws -7 "setCAPKParam is null".
        CAPKTable tmpCapkTable = SDK_Utils.getCAPKParamInfo(CAPKParam);
        if(!TextUtils.isEmpty(tmpCapkTable.getModul())) { 
            byte[] capk = tmpCapkTable.getDataBuffer();
            if(EMVKernelInterface.emv_capkparam_add(capk, capk.length)<0){
                   throw new DeviceException(-7,"setCAPKParam err,please check @param CAPKParam");
            }
            // Keeps the caller's original array, not the converted buffer.
            CapkList.add(CAPKParam);
        } else{
            throw new DeviceException(-7,"setCAPKParam is null");
        }
    }
      
    @Override
    public List<byte[]> getCAPKParam() throws DeviceException {

        if(!isOpened){
            throw new DeviceException(-1,"EmvDevice did not opened");
        }

        return CapkList;
    }
      
    @Override
    public void clearCAPKParam() throws DeviceException {

        if(!isOpened){
            throw new DeviceException(-1,"EmvDevice did not opened");
        }

        try {
            EMVKernelInterface.emv_capkparam_clear();
            CapkList.clear();
        } catch (Exception e) {
            throw new DeviceException(-7);
        }
    }
   
    //附加函数
    private void EMVProcessNext(boolean isNeedListenCallback) {
    	// -1 marks "no answer yet", and processNextThread waits while bStatus stays -1, so the
    	// reset must come before emv_process_next. Passing false would advance without a waiting
    	// thread; every call in this class passes true.
    	EMVKernelInterface.bStatus = -1;
        EMVKernelInterface.bRetCode= -1;
        EMVKernelInterface.emv_process_next();
        if (isNeedListenCallback) {
        	Log.w(Tag , "processNextThread start");
        	new processNextThread().start();
        }
    }
    /**
     * 确认卡号
     */
    private static void ConfirmAppCard() {
        // Runs only while isConfirmedCard is clear, and the flag is set before the callback, so
        // the callback is made at most once until the flag is cleared.
        if (EMVKernelInterface.isConfirmedCard)
            return;
        
        int tagDataLength;
        byte[] tagData = new byte[100];
        String pan = "";
        String track2Data = "";
        
        Log.i(Tag, "ConfirmAppCard in");

        // Track 2 (tag 57) is converted from BCD to text, the trailing F padding is removed, and
        // the card number is taken from it. With no tag, the callback gets an empty number.
        tagDataLength = EMVKernelInterface.emv_get_tag_data(0x0057/*track2*/, tagData, tagData.length);
        if (tagDataLength > 0) {
            track2Data = EmvStringUtil.toString(AppUtil.removeTailF(EmvByteUtil.bcdToAscii(tagData, 0, tagDataLength)));
            pan = AppUtil.getCardNoFromTrack2(track2Data);
        }
        /*
         * 卡号确认
         */
        Log.i(Tag, "before onConfirmCardNo,trace2Data:"+(TextUtils.isEmpty(track2Data) ? "" : "***"));
        Log.i(Tag, "before onConfirmCardNo,pan:"+(TextUtils.isEmpty(pan) ? "" : "***"));
        EMVKernelInterface.isConfirmedCard = true;
        // The callback's answer is only logged; the transaction continues either way.
        int iResult=EMVKernelInterface.sEmvTransListener.onConfirmCardNo(pan);
        Log.i(Tag, "after onConfirmCardNo,iResult:"+iResult);
        
    }
    
    private static void EMV_Close_AllReder(){
        // Dropping the flag before closing stops the polling loops in ReadCardThread and
        // processNextThread. Nothing happens when the flag is already down, so repeated calls
        // close the readers once.
        if (EMVKernelInterface.isOpened()) {
            Log.i(Tag,"EMV_Close_AllReder");
        	EMVKernelInterface.Closed();
            EMVKernelInterface.close_reader(0);
        }
    }
}
