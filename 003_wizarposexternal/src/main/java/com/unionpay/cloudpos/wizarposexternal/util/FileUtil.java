/*
 * Removes a file by path and treats an already missing file as success.
 */
package com.unionpay.cloudpos.wizarposexternal.util;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes the file if it exists; true when it is gone afterwards. A null path gives false.
	 */
	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return !file.exists() || file.delete();
	}
}
