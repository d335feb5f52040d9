package com.unionpay.cloudpos.wizarposexternal.msr;

/**
 * The tracks of one swipe, numbered 0 to 2.
 */
public interface MSRTrackData {

	/**
	 * The track's bytes; null for a track that could not be read or a number outside 0-2.
	 */
	byte[] getTrackData(int trackNo);

	/**
	 * 1 read, 2 other error, 3 no such track, 4 read error, 5 parity error, 6 LRC error, 8 no
	 * stripe.
	 */
	int getTrackError(int trackNo);
}
