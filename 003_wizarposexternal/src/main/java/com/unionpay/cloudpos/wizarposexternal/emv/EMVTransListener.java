/*
 * The callbacks run in the order the transaction needs them: application choice, card number, PIN,
 * online step, ID check, and finally onTransResult. A null or out-of-range answer from several of
 * them ends the transaction, so implementations must not block without limit and must return the
 * documented values.
 */
package com.unionpay.cloudpos.wizarposexternal.emv;

import java.util.List;

/**
 * The app's part of a transaction. Called on the device's own threads.
 */
public interface EMVTransListener {

	/**
	 * @return the index of the chosen application in appNameList; negative chooses none.
	 */
	int onWaitAppSelect(List<String> appNameList, boolean isFirstSelect);

	/**
	 * Receives the card number read from the card. With flow 2, the transaction ends in success
	 * once this confirmation is given.
	 */
	int onConfirmCardNo(String cardNo);

	/**
	 * @return result code 0 with the PIN block, 1 for no PIN (bypass); anything else or null
	 *         ends the transaction.
	 */
	PINResult onCardHolderPwd(boolean isOnlinePin, int leftTimes);

	/**
	 * @return the host's answer; null ends the transaction.
	 */
	OnlineResult onOnlineProc();

	/**
	 * @return 0 when the cardholder's ID document matches.
	 */
	int onCertVerfiy(String certType, String certName);

	/**
	 * @return 0 to go on with an electronic cash transaction.
	 */
	int onConfirmEC();

	/**
	 * @param result 0 success, 1 failure
	 * @param desc for example "APPROVE_ONLINE", or an error code as two hex digits
	 */
	void onTransResult(int result, String desc);
}
