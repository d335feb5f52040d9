/*
 * Drives the printer through native PrinterInterface calls, using one shared instance obtained
 * from getInstance. Callers open the device first, and open sends a clear command. Each later
 * print method wraps its native writes in begin() and end(), with end in a finally block so it
 * runs even when a write throws. Text, barcode and bitmap printing turn a Format's string
 * parameters into command bytes from PrinterCommand before they write the payload. Every negative
 * native result is passed to throwsExceptionByErrorResult.
 */
package com.unionpay.cloudpos.wizarposexternal.printer.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.cloudpos.jniinterface.PrinterInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.printer.Format;
import com.unionpay.cloudpos.wizarposexternal.printer.PrinterDevice;
import com.unionpay.cloudpos.wizarposexternal.util.ByteUtil;
import com.unionpay.cloudpos.wizarposexternal.util.StringUtility;
import com.unionpay.cloudpos.wizarposexternal.util.SystemUtil;

import java.io.UnsupportedEncodingException;

public class PrinterDeviceImpl extends AbstractDevice implements PrinterDevice {
    
    private static final String TAG = "PrinterDeviceImpl";

    /**
     * Printer width in dots, used only to work out left margins for right- and center-aligned
     * bitmaps.
     */
    private static final int INTERNAL_PRINTEER_WIDTH = 384;

    private static PrinterDevice instance;

    protected PrinterDeviceImpl() {}

    
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static PrinterDevice getInstance() {
        if (instance == null) {
            instance = new PrinterDeviceImpl();
        }
        return instance;
    }

    
    public synchronized void open() throws DeviceException {
        open(DEFAULT_ID);
    }

    
    /**
     * The opened flag is cleared before the native result is checked, so the object counts as
     * closed even when PrinterInterface.close reports an error.
     */
    public synchronized void close() throws DeviceException {
        checkNotOpened();
        int result = PrinterInterface.close();
        isOpened = false;
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }
    
    /**
     * Cancelling is not supported here: the call always throws DeviceException with code -2.
     */
    public void cancelRequest() throws DeviceException {
        throw new DeviceException(-2);
    }
    
    /**
     * Only the default logical ID passes checkDefaultID. The opened flag and current ID are set
     * only after the native open succeeds. resetFormat then writes PrinterCommand's clear command,
     * so each session starts with that command.
     */
    public synchronized void open(int logicalID) throws DeviceException {
        checkOpened();
        checkDefaultID(logicalID);
        int result = PrinterInterface.open();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        } else {
            isOpened = true;
            this.currentID = logicalID;
            this.resetFormat();
        }
    }

    
    public synchronized void printText(Format format, String message) throws DeviceException {
        printText(format, message, false);
    }
    
    
    public synchronized void printText(String message) throws DeviceException {
        printText(null, message, false);
    }

    
    public synchronized void printlnText(String message) throws DeviceException {
        printText(null, message, true);
    }

    
    public synchronized void printlnText(Format format, String message) throws DeviceException {
        printText(format, message, true);
    }

    
    /**
     * Writes the caller's raw command bytes unchanged inside a begin/end pair and returns the
     * non-negative value from PrinterInterface.write. No Format is applied.
     */
    public synchronized int sendESCCommand(byte[] bufESC) throws DeviceException {
        checkNotOpened();
        checkNull(bufESC);

        int result = 0;
        try {
            begin();
            result = printCommand(bufESC);
        } finally {
            end();
        }

        return result;
    }

    
    /**
     * Maps the native status to two values: 0 when PrinterInterface.queryStatus returns 0x00, and
     * 1 for any other non-negative result. Unlike the print methods, it issues no begin/end pair.
     */
    public int queryStatus() throws DeviceException {
        checkNotOpened();

        int status = 1;

        int result = PrinterInterface.queryStatus();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        } else if (result == 0x00) {
            status = 0;
        } else {
            status = 1;
        }
        return status;
    }

    
    /**
     * Sends PrinterCommand's cut-paper command in its own begin/end pair. A DeviceException from
     * the write is rethrown unchanged after end runs.
     */
    public synchronized void cutPaper() throws DeviceException {
        checkNotOpened();

        try {
            begin();
            printData(PrinterCommand.getCmdCutPaper());
        } catch (DeviceException exception) {
            throw exception;
        } finally {
            end();
        }
    }

    
    public synchronized void printBitmap(Format format, Bitmap bitmap) throws DeviceException {
        checkNotOpened();
        checkNull(bitmap);

        try {
            begin();

            // A non-null format first resets text attributes to the defaults. The caller's format
            // itself is not sent for bitmaps; only its align value is used below to place the
            // image.
            if (format != null) {
                setTextFormat(getDefaultParameters());
            }

            // The image is framed by a line feed before it and another after it.
            printData(PrinterCommand.getCmdLf());

            int bitMarginLeft = 0;
            int bitMarginTop = 0;
            // Alignment works by padding the bitmap on the left, and only when SystemUtil reports
            // a Q1 or Wizarpos model; the top margin stays 0. Example: a 200-wide bitmap leaves
            // 384 - 200 = 184 spare, so RIGHT gives a left margin of 184 and CENTER gives 92. A
            // bitmap 384 or wider gets 0, and LEFT or any other value keeps 0.
            if (format != null && format.getParameter("align") != null) {
                String formatValue = format.getParameter("align");
                formatValue = formatValue.toUpperCase();
                if (formatValue
                        .equals("RIGHT")) {
                    if (SystemUtil.isModelQ1()
                            || SystemUtil.isModelWizarpos()) {
                        int spareWidth = INTERNAL_PRINTEER_WIDTH - bitmap.getWidth();
                        if (spareWidth > 0) {
                            bitMarginLeft = spareWidth;
                        }
                    }
                } else if (formatValue
                        .equals("CENTER")) {
                    if (SystemUtil.isModelQ1()
                            || SystemUtil.isModelWizarpos()) {
                        int spareWidth = INTERNAL_PRINTEER_WIDTH - bitmap.getWidth();
                        if (spareWidth > 0) {
                            bitMarginLeft = spareWidth / 2;
                        }
                    }
                }
            }

            Log.e(TAG, String.format("bitMarginLeft = %s, bitMarginTop = %s",
                    bitMarginLeft, bitMarginTop));
            Log.e(TAG,
                    String.format("bitmap getWidth = %s", bitmap.getWidth()));

            // PrinterUtil turns the bitmap and margins into one raster command byte array, which
            // is written in a single call.
            byte[] image = PrinterUtil.generateBitmapArrayGSV_MSB(bitmap,
                    bitMarginLeft, bitMarginTop);
            printData(image);

            printData(PrinterCommand.getCmdLf());
        } finally {
            end();
        }
    }

    
    public synchronized void printBitmap(Bitmap bitmap) throws DeviceException {
        printBitmap(null, bitmap);
    }

    
    /**
     * Checks the type and the barcode before touching the device. It then sends the defaults
     * followed by the caller's text and HRI settings, and finally writes the barcode command.
     */
    public synchronized void printBarcode(Format format, int barcodeType, String barcode) throws DeviceException {
        checkNotOpened();
        checkBarcodeType(barcodeType);
        // A null barcode, or one longer than 127 characters, is rejected with code -7, the same
        // code checkBarcodeType uses.
        if (barcode == null || barcode.length() > 127) {
            throw new DeviceException(-7);
        }

        try {
            begin();

            if (format != null) {
                setTextFormat(getDefaultParameters());
            }
            setBarcodeFormat(format);

            // getBytes here uses the platform default charset, whereas printText encodes text as
            // GB2312.
            byte[] text = barcode.getBytes();

            Log.i("DEBUG", StringUtility.ByteArrayToString(text, text.length));
            Log.i("DEBUG", StringUtility.ByteArrayToString(PrinterCommand.getBarcode(barcodeType), PrinterCommand.getBarcode(barcodeType).length));

            byte[] barcodeCmd = null;

            // CODE93 and CODE128 use the length-prefixed command form
            if (barcodeType == 7) {
                // Example: type 8 with "ABC" yields getBarcode(73), then the count byte 3, then
                // the three character bytes.
                barcodeCmd = ByteUtil.concat(PrinterCommand.getBarcode(72), new byte[]{(byte)text.length});
                barcodeCmd = ByteUtil.concat(barcodeCmd, text);
            } else if (barcodeType == 8) {
                barcodeCmd = ByteUtil.concat(PrinterCommand.getBarcode(73), new byte[]{(byte)text.length});
                barcodeCmd = ByteUtil.concat(barcodeCmd, text);
            } else {
            	// All other types send getBarcode(type) and the characters, followed by a closing
            	// 0x00 byte instead of a leading count.
            	barcodeCmd = ByteUtil.concat(PrinterCommand.getBarcode(barcodeType), text);
            	barcodeCmd = ByteUtil.concat(barcodeCmd, new byte[]{0x00});
            }

            Log.i("DEBUG", StringUtility.ByteArrayToString(barcodeCmd, barcodeCmd.length));

            printData(barcodeCmd);
        } finally {
            end();
        }
    }

    
    /**
     * Builds a new Format on each call with bold off, MEDIUM size, left alignment, and reverse and
     * inversion off. The print methods send it ahead of a caller's non-null format.
     */
    public Format getDefaultParameters() throws DeviceException {
        checkNotOpened();

        Format format = new Format();
        format.setParameter("bold", "false");
        format.setParameter("size", "MEDIUM");
        format.setParameter("align", "left");
        format.setParameter("reverse", "false");
        format.setParameter("inversion", "false");

        return format;
    }

    /**
     * Shared body of the four public text methods; isWrap adds a line feed after the text for the
     * println variants.
     */
    private void printText(Format format, String message, boolean isWrap) throws DeviceException {
        checkNotOpened();
        checkNull(message);

        try {
            begin();

            // Because the defaults go first, any attribute the caller's format leaves unset falls
            // back to its default instead of keeping the value from the last print. With a null
            // format nothing is sent, so the previous settings stay in force.
            if (format != null) {
                setTextFormat(getDefaultParameters());
            }

            setTextFormat(format);

            // Text is encoded as GB2312 before it is written. An encoding failure becomes a
            // DeviceException with a message.
            byte[] text = message.getBytes("GB2312");
            printData(text);
            if (isWrap) {
                printData(PrinterCommand.getCmdLf());
            }
        } catch (UnsupportedEncodingException e) {
            throw new DeviceException("Convert message to byte array by encoding format GB2312 failed!");
        } finally {
            end();
        }
    }

    private void begin() throws DeviceException {
        int result = PrinterInterface.begin();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }

    private void end() throws DeviceException {
        int result = PrinterInterface.end();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }

    /**
     * Any negative return from PrinterInterface.write is turned into an exception. This method
     * discards the non-negative value, while printCommand returns it.
     */
    private void printData(byte[] arryData) throws DeviceException {
        int result = PrinterInterface.write(arryData, arryData.length);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }

    private int printCommand(byte[] arryData) throws DeviceException {
        int result = PrinterInterface.write(arryData, arryData.length);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        return result;
    }

    /**
     * Writes one command for each recognised attribute, in the order bold, reverse, inversion,
     * size, align. Values are compared without regard to case via toUpperCase. A missing key or an
     * unrecognised value sends nothing for that attribute, and a null format sends nothing at all.
     */
    private void setTextFormat(Format format) throws DeviceException {
        if (format == null) {
            return;
        }

        String formatValue = format.getParameter("bold");
        if (formatValue != null) {
            formatValue = formatValue.toUpperCase();
            if (formatValue.equals("TRUE")) {
                printData(PrinterCommand.getCmdBold(1));
            } else if (formatValue.equals("FALSE")) {
                printData(PrinterCommand.getCmdBold(0));
            }
        }

        formatValue = format.getParameter("reverse");
        if (formatValue != null) {
            formatValue = formatValue.toUpperCase();
            if (formatValue.equals("TRUE")) {
                printData(PrinterCommand.getCmdReverse(1));
            } else if (formatValue.equals("FALSE")) {
                printData(PrinterCommand.getCmdReverse(0));
            }
        }

        formatValue = format.getParameter("inversion");
        if (formatValue != null) {
            formatValue = formatValue.toUpperCase();
            if (formatValue.equals("TRUE")) {
                printData(PrinterCommand.getCmdInversion(1));
            } else if (formatValue.equals("FALSE")) {
                printData(PrinterCommand.getCmdInversion(0));
            }
        } 

        formatValue = format.getParameter("size");
        if (formatValue != null) {
            formatValue = formatValue.toUpperCase();
            // EXTRA-SMALL and SMALL send the same pair of small-font commands, and MEDIUM turns
            // both off. LARGE and EXTRA-LARGE use the font-size command instead.
            if (formatValue.equals("EXTRA-SMALL")) {
                printData(PrinterCommand.getCmdSmallFontCN(1));
                printData(PrinterCommand.getCmdSmallFontEN(1));
            } else if (formatValue.equals("SMALL")) {
                printData(PrinterCommand.getCmdSmallFontCN(1));
                printData(PrinterCommand.getCmdSmallFontEN(1));
            } else if (formatValue.equals("MEDIUM")) {
                printData(PrinterCommand.getCmdSmallFontCN(0));
                printData(PrinterCommand.getCmdSmallFontEN(0));
            } else if (formatValue.equals("LARGE")) {
                printData(PrinterCommand.getCmdFontSize(0x11));
            } else if (formatValue.equals("EXTRA-LARGE")) {
                printData(PrinterCommand.getCmdFontSize(0x22));
            }
        }

        formatValue = format.getParameter("align");
        if (formatValue != null) {
            formatValue = formatValue.toUpperCase();
            if (formatValue.equals("LEFT")) {
                printData(PrinterCommand.getCmdAlignType(0));
            } else if (formatValue.equals("RIGHT")) {
                printData(PrinterCommand.getCmdAlignType(2));
            } else if (formatValue.equals("CENTER")) {
                printData(PrinterCommand.getCmdAlignType(1));
            }
        }
    }

    /**
     * Applies the text attributes first, then the HRI-location value, which maps NONE, UP, DOWN
     * and UP-DOWN to 0 through 3.
     */
    private void setBarcodeFormat(Format format) throws DeviceException {
        setTextFormat(format);

        if (format == null) {
            return;
        }

        String formatValue = format.getParameter("HRI-location");
        if (formatValue != null) {
            formatValue = formatValue.toUpperCase();
            if (formatValue.equals("NONE")) {
                printData(PrinterCommand.getBarcodeHRILocation(0));
            } else if (formatValue.equals("UP")) {
                printData(PrinterCommand.getBarcodeHRILocation(1));
            } else if (formatValue.equals("DOWN")) {
                printData(PrinterCommand.getBarcodeHRILocation(2));
            } else if (formatValue.equals("UP-DOWN")) {
                printData(PrinterCommand.getBarcodeHRILocation(3));
            }
        }
    }

    /**
     * Accepts only types 0 through 8; any other value throws code -7.
     */
    private void checkBarcodeType(int barcodeType) throws DeviceException {
        if ((barcodeType != 0) && (barcodeType != 1) && (barcodeType != 2)
                && (barcodeType != 3) && (barcodeType != 4) && (barcodeType != 5)
                && (barcodeType != 6) && (barcodeType != 7) && (barcodeType != 8)) {
            throw new DeviceException(-7);
        }
    }

    /**
     * Called from open after the opened flag is set; sends the clear command in its own begin/end
     * pair.
     */
    private void resetFormat() throws DeviceException {
        try {
            begin();
            printData(PrinterCommand.getCmdClear());
        } finally {
            end();
        }
    }

}
