/*
 * Reports fixed capabilities for a single printer, and answers only for printer ID 0: a width of
 * 384, a base font height of 24, settable density and nine barcode names. Any other ID gets 0,
 * false or null, and paper cutting is reported unavailable for every ID.
 */
package com.unionpay.cloudpos.wizarposexternal.printer.impl;

import com.unionpay.cloudpos.wizarposexternal.printer.PrinterDeviceSpec;

public class PrinterDeviceSpecImpl implements PrinterDeviceSpec {
    private static final int PRINT_WIDTH = 384;
    private static final int BASE_FONT_HEIGHT = 24;

    
    public int getCounts() {
        return 1;
    }

    
    public boolean canSetDensity(int printerID) {
        boolean canSetDensity = false;
        if (printerID == 0) {
            canSetDensity = true;
        }
        return canSetDensity;
    }

    
    public int getBaseFontHeight(int printerID) {
        int fontHeight = 0;
        if (printerID == 0) {
            fontHeight = BASE_FONT_HEIGHT;
        }
        return fontHeight;
    }
    
    
    public int getWidth(int printerID) {
        int width = 0;
        if (printerID == 0) {
            width = PRINT_WIDTH;
        }
        return width;
    }
    
    
    /**
     * The names at positions 7 and 8 are CODE93 and CODE128, the two types that
     * PrinterDeviceImpl.printBarcode sends in length-prefixed form.
     */
    public String[] getBarCodeFormat(int printerID) {
        String[] barcodeFormats = null;
        if (printerID == 0) {
            barcodeFormats = new String[] {
                    "UPC-A", "UPC-E", "JAN13", "JAN8", "CODE39", "TIF", "CODABAR",
                    "CODE93", "CODE128"
            };
        }
        return barcodeFormats;
    }
    
    public boolean canCutPaper(int printerID) {
        return false;
    }
}
