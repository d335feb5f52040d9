/*
 * Drives a secondary display through the static calls of SecondaryDisplayInterface, exposed as one
 * lazily created shared instance. open records isOpened and currentID only when the native open
 * returns zero or more, and close clears isOpened. The background, drawing, beep and reset calls
 * each call checkNotOpened first, then forward to the native layer and turn a negative return into
 * a DeviceException through throwsExceptionByErrorResult. display turns a Bitmap into raw pixel
 * bytes and writes it at an offset, and the one-argument form draws at offset 0, 0.
 */
package com.unionpay.cloudpos.wizarposexternal.secondarydisplay.impl;

import android.graphics.Bitmap;

import com.cloudpos.jniinterface.SecondaryDisplayInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.secondarydisplay.SecondaryDisplayDevice;

import java.nio.ByteBuffer;

public class SecondaryDisplayDeviceImpl extends AbstractDevice implements
        SecondaryDisplayDevice {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static SecondaryDisplayDevice instance;

    protected SecondaryDisplayDeviceImpl() {

    }

    public static SecondaryDisplayDevice getInstance() {
        if (instance == null) {
            instance = new SecondaryDisplayDeviceImpl();
        }
        return instance;
    }

    @Override
    public void open() throws DeviceException {
        open(DEFAULT_ID);
    }

    @Override
    public synchronized void close() throws DeviceException {
        checkNotOpened();
        int result = SecondaryDisplayInterface.close();
        // isOpened is cleared before the result is checked, so it is false even when the native
        // close fails and an exception follows.
        isOpened = false;
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }

    @Override
    public void cancelRequest() throws DeviceException {
        // -2: unsupported
        throw new DeviceException(-2);
    }

    @Override
    public synchronized void open(int logicalID) throws DeviceException {
        checkOpened();
        checkDefaultID(logicalID);
        int result = SecondaryDisplayInterface.open();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        } else {
            isOpened = true;
            currentID = logicalID;
        }
    }

    @Override
    public void setBackgroundColor(int color) throws DeviceException {
        checkNotOpened();
        int result = SecondaryDisplayInterface.setBackground(color);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }

    public void display(Bitmap bitmap, int offsetX, int offsetY)
            throws DeviceException {
        checkNotOpened();
        checkIntLess0(offsetY);
        checkIntLess0(offsetX);
        checkNull(bitmap);

        byte[] pData = Bitmap2Bytes(bitmap);
        
        // The native call gets the offset, the bitmap's width and height, and the pixel bytes with
        // their count; for a 100 by 50 bitmap pData.length is 100*50*4 = 20000.
        int result = SecondaryDisplayInterface.writePicture(offsetX, offsetY,
                bitmap.getWidth(), bitmap.getHeight(), pData, pData.length);
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }
    
    @Override
    public void display(final Bitmap bitmap) throws DeviceException {
        display(bitmap, 0, 0);
    }    
    
    // Copies the raw pixels, assuming 4 bytes per pixel.
    public static byte[] Bitmap2Bytes(Bitmap bm){
        int w = bm.getWidth();
        int h = bm.getHeight();            
        ByteBuffer dst = ByteBuffer.allocate(w*h*4);
        bm.copyPixelsToBuffer(dst);
        // flip only moves the buffer's limit and position; array() still returns the whole backing
        // array, whose size was fixed by allocate.
        dst.flip();            
        return dst.array();
    }

    public void beep() throws DeviceException {
        checkNotOpened();
        int result = SecondaryDisplayInterface.buzzerBeep();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }

    public void resetDisplay() throws DeviceException {
        checkNotOpened();
        int result = SecondaryDisplayInterface.displayDefaultScreen();
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
    }
}
