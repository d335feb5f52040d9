/*
 * The intended order is: set the terminal config and load AID and CAPK blocks, call readCard to
 * find a card, then call process with the channel readCard reported. Between steps, kernel tags
 * can be read or set by tag number, and balance and log queries use the same channel numbering.
 */
package com.unionpay.cloudpos.wizarposexternal.emv;

import java.util.List;

import com.unionpay.cloudpos.wizarposexternal.Device;
import com.unionpay.cloudpos.wizarposexternal.DeviceException;
import com.unionpay.cloudpos.wizarposexternal.OperationListener;

/**
 * EMV device: terminal configuration, AID and CAPK parameters, card reading and a transaction run
 * through an {@link EMVTransListener}. Parameter blocks are TLV bytes; channel 0 is contact, 1
 * contactless.
 */
public interface EMVDevice extends Device {

	/**
	 * Takes the whole configuration at once; getTermConfig returns it as an EMVTermConfig.
	 */
	void setTermConfig(EMVTermConfig config) throws DeviceException;

	EMVTermConfig getTermConfig() throws DeviceException;

	/**
	 * Searches a card for up to timeout ms (-1 no limit; 0 takes the contact card at once). The
	 * listener gets an {@link EMVCardReaderResult}: 1 card found, 2 stopped, -4 none, -1 failure.
	 */
	void readCard(int timeout, boolean icCard, boolean rfCard, OperationListener listener)
			throws DeviceException;

	/**
	 * Ends a running readCard search; that search's listener then gets result 2.
	 */
	void stopReadCard() throws DeviceException;

	/**
	 * Runs a transaction on the card found by readCard; the outcome comes through the listener.
	 */
	void process(EMVTransData transData, EMVTransListener listener) throws DeviceException;

	/**
	 * Stores one tag's value. Reading it back through getTLV adds the tag and one length byte, so
	 * tag 0x9C with value {0x00} comes back as 9C 01 00.
	 */
	void setTLV(int tag, byte[] value) throws DeviceException;

	/**
	 * @return tag, one length byte and the value; null when the kernel holds no such tag.
	 */
	byte[] getTLV(int tag) throws DeviceException;

	/**
	 * @return the present tags (at most 32) as consecutive TLV.
	 */
	byte[] getTLVList(List<Integer> tags) throws DeviceException;

	/**
	 * @return the card's electronic cash balance, or null when no card was read on this channel.
	 */
	Balance queryECBalance(int channelType) throws DeviceException;

	/**
	 * @return the card's transaction log, or null when no card was read on this channel.
	 */
	List<EMVCardLog> queryLogRecord(int channelType) throws DeviceException;

	/**
	 * Adds one AID parameter block in TLV form. getAIDParam returns every stored block as a list,
	 * one byte array per block.
	 */
	void setAIDParam(byte[] AIDParam) throws DeviceException;

	List<byte[]> getAIDParam() throws DeviceException;

	/**
	 * Removes every stored AID block, after which getAIDParam has none to return.
	 */
	void clearAIDParam() throws DeviceException;

	/**
	 * Adds one CAPK block in TLV form; blocks accumulate until clearCAPKParam.
	 */
	void setCAPKParam(byte[] CAPKParam) throws DeviceException;

	List<byte[]> getCAPKParam() throws DeviceException;

	/**
	 * Removes every stored CAPK block.
	 */
	void clearCAPKParam() throws DeviceException;
}
