/*
 * Holds one captured print as a plain bean: the feature bytes the reader computed, which match
 * compares, and the image.
 */
package com.unionpay.cloudpos.fingerprint;

import android.graphics.Bitmap;

/**
 * One captured print: the feature the reader computed, which match compares, and the image.
 */
public class Fingerprint {

	/**
	 * Stored as given; getFeature hands back this same array, not a copy.
	 */
	private byte[] feature;

	private Bitmap image;

	public byte[] getFeature() {
		return feature;
	}

	public void setFeature(byte[] feature) {
		this.feature = feature;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
