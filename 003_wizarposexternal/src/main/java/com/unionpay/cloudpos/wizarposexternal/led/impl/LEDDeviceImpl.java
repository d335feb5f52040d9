/*
 * Drives the LEDs through the native LEDInterface from one shared instance, opened per logical ID
 * 0 to 3. The static openedDevice map records which IDs are open, so the first open issues the
 * native open and removing the last ID issues the native close. Blinks run either on the caller's
 * thread (blink) or on a BlinkThread (startBlink). Both paths set isRun and call notifyAll on the
 * shared object monitor when they finish, and close() waits on that monitor before it turns the
 * LED off.
 */
package com.unionpay.cloudpos.wizarposexternal.led.impl;

import com.cloudpos.jniinterface.LEDInterface;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.AbstractDevice;
import com.unionpay.cloudpos.wizarposexternal.led.LEDDevice;

import java.util.HashMap;
import java.util.Map;

public class LEDDeviceImpl extends AbstractDevice implements LEDDevice 
{
	/**
	 * Every getInstance caller shares this object, so currentID and the state flags belong to one
	 * object.
	 */
	private static LEDDevice instance = null;
	public final static int LED_INDEX_0 = 0 , LED_INDEX_1 = 1 , LED_INDEX_2 = 2 , LED_INDEX_3 = 3;
	
	
	
	protected LEDDeviceImpl()
	{
	}
	
	public static LEDDevice getInstance()
	{
		if(instance == null)
		{
			instance = new LEDDeviceImpl();
			
		}
		return instance;
	}
	/**
	 * Keys are the open logical IDs, and the map's size decides when the native open and close are
	 * issued.
	 */
	static public Map<Integer,Integer> openedDevice = new HashMap<Integer,Integer>();
	public void open() throws DeviceException 
	{
		
		open(0);
	}

	public synchronized void close() throws DeviceException 
	{
		checkNotOpened();
		// A running startBlink is stopped first: cancelBlink clears isWaiting, which the blink
		// loop checks through checkNotWaiting before each on and off step.
		if(isWaiting)
		{
		cancelBlink();
		}
		// Blocks until the blink, synchronous or threaded, clears isRun and calls notifyAll on
		// object, so the LED is not switched while it is still blinking.
		if(isRun)
		{
			synchronized (object) {
				try {
					// Checked under the lock the blink clears it under, so a blink that ends
					// before the wait begins is not waited for.
					while (isRun)
						object.wait();
				} catch (InterruptedException e) {
					throw new DeviceException("opertation(wait) is interrupted!");
				}
			}
		}
		
		
		// The LED is turned off only after any blink has finished; if other IDs are still in
		// openedDevice, the method returns before the native close.
		turnOffIfOn();
		isOpened = false;
		isRun = false;
		isWaiting = false;
		openedDevice.remove(currentID);
		if(openedDevice.size() > 0)
		{
			return ;
		}
		int result = LEDInterface.close();
		if(result<0)
		{
			throwsExceptionByErrorResult(result);
		}
		
	}

	public void cancelRequest() throws DeviceException 
	{
		cancelBlink();
	}

	

	public void open(int logicalID) throws DeviceException 
	{
		// Only the four LED_INDEX values are accepted; for example, open(4) throws code -7 before
		// anything is opened.
		if(logicalID != LED_INDEX_0 && logicalID != LED_INDEX_1 
				&& logicalID != LED_INDEX_2 && logicalID != LED_INDEX_3)
		{
			throw new DeviceException(-7);
		}
		checkOpened();
		
		
		// The native device is opened only when no ID is open yet.
		if(openedDevice.size() == 0)
		{
			int result = LEDInterface.open();
			if(result<0)
			{
				throwsExceptionByErrorResult(result);
			}
		}
		// Opening an ID that is already in the map throws code -1.
		if(openedDevice.get(logicalID) == null)
		{
			isOpened = true;
			currentID = logicalID;
			openedDevice.put(logicalID, logicalID);
		}
		else
			throw new DeviceException(-1);
		
	}

	public int getLogicalID() throws DeviceException 
	{
		checkNotOpened();
		checkPending();
		
		return currentID;
	}

	public void startBlink(byte color, long delayTurnOn, long delayTurnOff,
			int counts) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkColor(color);
		checkLongLessFrom0(delayTurnOn);
		checkLongLessFrom0(delayTurnOff);
		checkLongLessFrom0(counts);
		// Both flags are set before the thread starts, so close() and cancelBlink see the blink as
		// running at once.
		isRun = true;
		isWaiting = true;
		new BlinkThread(color,delayTurnOn,delayTurnOff,counts).start();
	}

	public synchronized void startBlink(long delayTurnOn, long delayTurnOff,
			int counts) throws DeviceException {
		// Uses color 16 (0x10), one of the values checkColor accepts.
		startBlink((byte) 16 , delayTurnOn,delayTurnOff,counts);
	}

	public void startBlink(long delayTurnOn, long delayTurnOff)
			throws DeviceException {
		// Integer.MAX_VALUE counts keep it blinking until it is cancelled or a native call fails.
		startBlink((byte) 16 , delayTurnOn,delayTurnOff,Integer.MAX_VALUE);
	}

	

	public void cancelBlink() throws DeviceException 
	{
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();
		// Only clears the flag; the blink thread ends by itself at its next check.
		isWaiting =false;
	}

	private class BlinkThread extends Thread
	{
		private long delayTurnOn;
		private long delayTurnOff;
		private byte color;
		private int counts;
		public BlinkThread(byte color, long delayTurnOn, long delayTurnOff,
				int counts) 
		{
			this.color = color;
			this.counts = counts;
			this.delayTurnOn = delayTurnOn;
			this.delayTurnOff = delayTurnOff;
		}
		
		public void run()
		{
			
			blinkForAsynBody(color,delayTurnOn,delayTurnOff,counts);
			// The flags are cleared under the same lock that close() tests isRun under, so a
			// waiter cannot miss the notify.
			synchronized (object) 
			{
				object.notifyAll();
				isWaiting = false;
				isRun = false;
			}
		}
		
	};
	/**
	 * Each cycle turns the LED on, sleeps delayTurnOn ms, turns it off and sleeps delayTurnOff ms;
	 * counts 3 with 100 and 200 gives three flashes over about 900 ms. Any exception, including
	 * one from checkNotWaiting, ends the loop and is only printed.
	 */
	private void blinkForAsynBody(byte color, long delayTurnOn,long delayTurnOff,int counts)
	{
		try {
			for(int time = 0 ; time<counts ; time ++)
			{
				checkNotWaiting();
				turnOnWithoutCheck();
				Thread.sleep(delayTurnOn);
				
				checkNotWaiting();//check validity, not waiting when turnOff()
				turnOffWithoutCheck();
				Thread.sleep(delayTurnOff);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		
			
	}
	/**
	 * Runs the same cycle without the isWaiting checks, so cancelBlink does not stop it; it runs
	 * on the caller's thread until all counts cycles finish or a call throws.
	 */
	private void blinkForSynBody(byte color, long delayTurnOn,
			long delayTurnOff, int counts) 
	{
		
		try {
			for(int time = 0 ; time<counts ; time ++)
			{
				turnOnWithoutCheck();
				Thread.sleep(delayTurnOn);
				
				turnOffWithoutCheck();
				Thread.sleep(delayTurnOff);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		
	}

	public void blink(long delayTurnOn, long delayTurnOff, int counts)throws DeviceException 
	{
		blink((byte) 16 , delayTurnOn,delayTurnOff,counts);
		
	}

	public void blink(byte color, long delayTurnOn, long delayTurnOff,
			int counts) throws DeviceException 
	{
		// Only the checks and isRun run under the instance lock; the blink itself runs outside it,
		// so close() can enter and wait for it on object.
		synchronized (this) 
		{
			checkNotOpened();
			checkPending();
			checkColor(color);
			checkLongLessFrom0(delayTurnOn);
			checkLongLessFrom0(delayTurnOff);
			checkLongLessFrom0(counts);
			isRun = true;
		}
		blinkForSynBody(color, delayTurnOn,delayTurnOff,counts);
		synchronized (object) 
		{
			object.notifyAll();
			isRun = false;
		}
		
	}
	
	
	
	
	
	public int getStatus() throws DeviceException 
	{
		checkNotOpened();
		checkPending();
		// Maps the native result: a negative value throws, 0 gives 0, and any positive value such
		// as 2 gives 1.
		int status =  1;
		int result =LEDInterface.getStatus(currentID);
		if(result < 0)
		{
			throwsExceptionByErrorResult(result);
		}
		else if(result == 0)
		{
			status = 0;
		}
		else
			status = 1;
		return status;
	}

	public void turnOn() throws DeviceException
	{
		checkNotOpened();
		checkPending();
		turnOnWithoutCheck();
	}

	public void turnOff() throws DeviceException
	{
		checkNotOpened();
		checkPending();
		turnOffWithoutCheck();
	}
	
	/**
	 * Turns the LED off only when getStatus reports 1, going through the checked getStatus and
	 * turnOff.
	 */
	private void turnOffIfOn() throws DeviceException
	{
		if(getStatus() == 1)
		{
			turnOff();	
		}
	}
	/**
	 * Has none of turnOn's checks, and it is the version the blink loops call; a negative native
	 * result throws.
	 */
	private void turnOnWithoutCheck() throws DeviceException
	{
		int result =LEDInterface.turnOn(currentID); 
		if(result < 0)
		{
			throwsExceptionByErrorResult(result);
			
		}
		
	}
	private void turnOffWithoutCheck() throws DeviceException
	{
		int result =LEDInterface.turnOff(currentID); 
		if(result < 0)
		{
			throwsExceptionByErrorResult(result);
			
		}
	}

	
	/**
	 * Accepts only 0x01, 0x02, 0x04, 0x08 and 0x10; any other byte throws code -7.
	 */
	private void checkColor(byte color) throws DeviceException
	{
		
		if(color != 0x08 && color != 0x04 
				&& color != 0x01 && color != 0x10 
				&& color != 0x02)
		{
			throw new DeviceException(-7);
		}
	}
	
	
}
