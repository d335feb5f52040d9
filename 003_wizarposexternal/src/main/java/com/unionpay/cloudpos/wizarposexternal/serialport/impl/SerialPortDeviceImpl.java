/*
 * Drives a serial port through SerialPortInterface as one lazily created shared instance. open
 * maps a logical ID to a port name that depends on the terminal type and opens it;
 * changeSerialPortParams sets the baud rate that getBaudRate later reports. Reads run on the
 * caller's thread through waitForRead or on a new ListenForReadThread through listenForRead, and
 * both go through waitForReadBody, which stores its outcome in the shared operationResult field.
 * The isRun, isWaiting and isCancel flags mark a read in progress and a cancel request, and close
 * cancels a waiting read before shutting the port.
 */
package com.unionpay.cloudpos.wizarposexternal.serialport.impl;

import com.cloudpos.jniinterface.SerialPortInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.helper.TerminalHelper;
import com.unionpay.cloudpos.wizarposexternal.serialport.SerialPortDevice;
import com.unionpay.cloudpos.wizarposexternal.serialport.SerialPortOperationResult;
import com.unionpay.cloudpos.wizarposexternal.util.ByteConvert;

public class SerialPortDeviceImpl extends AbstractDevice implements
        SerialPortDevice {
    /**
     * Set by the first getInstance call and shared by every later one.
     */
    private static SerialPortDevice instance;

    protected SerialPortDeviceImpl() {
    }

    public static SerialPortDevice getInstance() {
        if (instance == null) {
            instance = new SerialPortDeviceImpl();
        }
        return instance;
    }

    private static final int USB_1 = 1;
    private static final int USB_2 = 2;
    private static final String PORT_NAME_DEFAULT = "/dev/s3c2410_serial2";
    private static final String PORT_NAME_Q1_DEFAULT = "WIZARHANDQ1";//Q1
    private static final String PORT_NAME_Q1_USB_1 = "Q1_USB_SERIAL";//Q1
    private static final String PORT_NAME_W1_USB_1 = "PRINTER_WARNING_1";
    private static final String PORT_NAME_W1_USB_2 = "PRINTER_WARNING_2";
    private static final int BAUDRATE_NONE = 0;

    // Terminal type 1 is the Q1.
    private String getSerialPortName(int logicalID) {
        // Any logical ID other than 0, 1 or 2 falls through to the default port name, as does 0 on
        // terminals other than the Q1.
        String portName = PORT_NAME_DEFAULT;
        switch (logicalID) {
        case 0:
            if(TerminalHelper.getTerminalType() == DEVICE_TYPE_Q1)//Q1
                   portName = PORT_NAME_Q1_DEFAULT;//Q1
            break;
        case USB_1:
            if(TerminalHelper.getTerminalType() == DEVICE_TYPE_Q1)//Q1
                portName = PORT_NAME_Q1_USB_1;//Q1
            else
                portName = PORT_NAME_W1_USB_1;
            break;
        // Logical ID 2 gives the same port name on every terminal type.
        case USB_2:
            portName = PORT_NAME_W1_USB_2;
            break;
        default:
            break;
        }
        return portName;
    }

    @Override
    public void open() throws DeviceException {
        open(0);
    }

    @Override
    public synchronized void close() throws DeviceException {
        checkNotOpened();
        // If a read is still waiting, cancelRequest sets isCancel and the 200 ms pause comes
        // before the flags are cleared and the port closed, so a read that returns within that
        // time reports result code 2.
        if (isWaiting) {
            cancelRequest();
            sleep(200);
        }
        // The flags are cleared before the native close, so they stay cleared even when close
        // returns an error.
        isOpened = false;
        isRun = false;
        isWaiting = false;
        int result = SerialPortInterface.close();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }

    @Override
    public void cancelRequest() throws DeviceException {
        checkNotOpened();
        checkNotRun();
        checkNotWaiting();
        // Only sets the flag; the read in progress is not interrupted, and waitForReadBody turns
        // the flag into result code 2 once read returns.
        isCancel = true;
    }

    @Override
    public synchronized void open(int logicalID) throws DeviceException {
        checkOpened();
        String deviceName = getSerialPortName(logicalID);
        int result = SerialPortInterface.open(deviceName);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        } else {
            isOpened = true;
            currentID = logicalID;
            // Reopening resets the cancel flag and forgets any earlier baud rate, so getBaudRate
            // fails with -1 until changeSerialPortParams succeeds again.
            isCancel = false;
            baudrate = BAUDRATE_NONE;
        }
    }

    /**
     * BAUDRATE_NONE (0) means no baud rate has been set since the last open.
     */
    private int baudrate = BAUDRATE_NONE;
    private boolean isCancel = false;

    @Override
    public int getBaudRate() throws DeviceException {
        checkNotOpened();
        checkPending();
        if (baudrate == BAUDRATE_NONE) {
            throw new DeviceException(-1);
        }
        return baudrate;
    }

    @Override
    public int getDataBits() throws DeviceException {

        checkNotOpened();
        checkPending();
        // These fixed values match the only settings changeSerialPortParams accepts: data bits 3,
        // stop bits 0 and parity 0.
        return 3;
    }

    @Override
    public int getStopBits() throws DeviceException {
        checkNotOpened();
        checkPending();
        return 0;
    }

    @Override
    public int getParity() throws DeviceException {
        checkNotOpened();
        checkPending();
        return 0;
    }

    @Override
    public void changeRTS(boolean rts) throws DeviceException {
        throw new DeviceException(-2);
    }

    @Override
    public boolean retrieveRTS() throws DeviceException {
        throw new DeviceException(-2);
    }

    @Override
    public boolean retrieveCTS() throws DeviceException {
        throw new DeviceException(-2);
    }

    @Override
    public void changeFlowControlMode(int flowControl) throws DeviceException {
        throw new DeviceException(-2);

    }

    @Override
    public int getFlowControlMode() throws DeviceException {
        throw new DeviceException(-2);
    }

    // Out-of-range values give -7 (invalid parameter); valid but unsupported
    // settings give -2. Only data bits 3, stop bits 0 and parity 0 are accepted.
    @Override
    public void changeSerialPortParams(int baudrate, int dataBits,
            int stopBits, int parity) throws DeviceException {
        checkNotOpened();
        checkPending();
        checkIntLess0(baudrate);
        // For example, dataBits 5 gives -7 and dataBits 2 gives -2; only 3 passes on to the stop
        // bit check.
        if (dataBits != 0
                && dataBits != 1
                && dataBits != 2
                && dataBits != 3) {
            throw new DeviceException(-7);
        } else if (dataBits != 3) {
            throw new DeviceException(-2);
        }
        if (stopBits != 0
                && stopBits != 2
                && stopBits != 1) {
            throw new DeviceException(-7);
        } else if (stopBits != 0) {
            throw new DeviceException(-2);
        }
        if (parity != 2
                && parity != 1
                && parity != 0) {
            throw new DeviceException(-7);
        } else if (parity != 0) {
            throw new DeviceException(-2);
        }

        // The baud rate is stored only after the native call succeeds, so a failed change keeps
        // the previous value.
        int result = SerialPortInterface.setBaudrate(baudrate);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        } else {
            this.baudrate = baudrate;
        }
    }

    @Override
    public void write(byte[] data, int offset, int len) throws DeviceException {
        checkNotOpened();
        checkPending();
        checkNull(data);
        checkIntLess0(offset);
        checkIntLess0(len);
        // Rejects with -7 a range that runs past the array. For example, with 8 bytes offset 4
        // with len 4 passes, while offset 6 with len 4 fails.
        if (offset + len > data.length) {
            throw new DeviceException(-7);
        }

        int result = SerialPortInterface.write(data, offset, len);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }

    @Override
    public synchronized void listenForRead(int length,
            OperationListener listener, int timeout) throws DeviceException {
        checkNotOpened();
        checkPending();
        checkIntLessFrom0(length);
        checkNull(listener);
        timeout = checkAndTransferTimeout(timeout);

        // The flags are set before the thread starts, so the read counts as running from the
        // moment listenForRead returns; the thread clears isWaiting and isRun after the listener
        // returns.
        isRun = true;
        isWaiting = true;
        isCancel = false;

        // Returns at once; the result reaches the caller only through listener.handleResult on the
        // new thread.
        new ListenForReadThread(length, listener, timeout).start();
    }

    @Override
    public SerialPortOperationResult waitForRead(int length, int timeout)
            throws DeviceException {
        // Only the checks and flag setup hold the lock; the blocking read runs outside it, so
        // close and cancelRequest can be called from another thread meanwhile.
        synchronized (this) {
            checkNotOpened();
            checkPending();
            checkIntLessFrom0(length);
            timeout = checkAndTransferTimeout(timeout);
            isRun = true;
            isWaiting = true;
            isCancel = false;
        }
        waitForReadBody(length, timeout);
        isWaiting = false;
        isRun = false;
        // Returns the shared field; a later read assigns a new object to it, so the reference
        // returned here still points to this read's result.
        return operationResult;
    }

    /**
     * Written by each waitForReadBody call and read back by waitForRead or the listener thread, so
     * both read paths share it.
     */
    SerialPortOperationResultImpl operationResult;

    private class ListenForReadThread extends Thread {
        private int length;
        private int timeout;
        private OperationListener listener;

        public ListenForReadThread(int length, OperationListener listener,
                int timeout) {
            this.length = length;
            this.timeout = timeout;
            this.listener = listener;
        }

        @Override
        public void run() {
            waitForReadBody(length, timeout);
            try {
                // Exceptions from the listener are caught and printed, so the flags below are
                // still cleared.
                listener.handleResult(operationResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isWaiting = false;
            isRun = false;
        }
    }

    private void waitForReadBody(int length, int timeout) {
        // Each read gets a fresh result object, so results handed out earlier are not changed.
        operationResult = new SerialPortOperationResultImpl();
        try {
            checkTimeoutBefore(timeout);
            long beginTime = System.currentTimeMillis();
            long endTime = 0l;
            checkNotWaiting();
            byte[] readData = read(length, timeout);
            endTime = System.currentTimeMillis();
            checkTimeout(beginTime, endTime, timeout);
            // Result code 1 marks success with the bytes read; any DeviceException instead goes
            // through dealWithDeviceException and leaves the data null.
            operationResult.setResultCode(1);
            operationResult.setData(readData);
        } catch (DeviceException e) {
            e.printStackTrace();
            dealWithDeviceException(e);
        }
        // A cancel overrides whatever code was set above, including the success code 1.
        if (isCancel) {
            operationResult
                    .setResultCode(2);
        }
    }

    private byte[] read(int length, int timeout) throws DeviceException {

        byte[] dataBuffer = new byte[length];
        int result = SerialPortInterface.read(dataBuffer, length, timeout);

        // A return of 0 is handed to throwsExceptionByErrorResult like a negative one rather than
        // returned as an empty array.
        if (result <= 0) {
            throwsExceptionByErrorResult(result);
        } else {
            dataBuffer = ByteConvert.subByteArray(dataBuffer, result);
        }
        return dataBuffer;
    }

    // Maps device exception codes to operation result codes.
    private void dealWithDeviceException(DeviceException e) {
        // Cancel gives 2, either timeout code gives -4, -5 gives -2, and every other code gives
        // -3; for example a DeviceException with code -7 ends as result code -3.
        switch (e.getCode()) {
        case ERR_CANCEL:
            operationResult
                    .setResultCode(2);
            break;
        case -3: // the driver's time-out (-110), as throwsExceptionByErrorResult maps it
        case ERR_TIME_OUT:
            operationResult
                    .setResultCode(-4);
            break;
        case -5:
            operationResult
                    .setResultCode(-2);
            break;
        default:
            operationResult
                    .setResultCode(-3);
            break;
        }
    }

}
