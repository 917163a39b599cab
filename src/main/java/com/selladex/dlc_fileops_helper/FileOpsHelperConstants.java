/*
 * Fixed identity strings that the API reports in its capabilities map.
 */
package com.selladex.dlc_fileops_helper;

public final class FileOpsHelperConstants {
	public static final String MOD_ID = "dlc_fileops_helper";
	public static final String MOD_NAME = "DLC FileOps Helper";
	public static final String API_VERSION = "1";

	private FileOpsHelperConstants() {
	}
}
