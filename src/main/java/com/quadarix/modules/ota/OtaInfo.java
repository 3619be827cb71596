/*
 * Keeps OTA update details in static fields, so the whole process shares a single copy. Every
 * field starts empty or zero and keeps the last value set. The update status and type are plain
 * ints whose meaning is fixed by their callers.
 */
package com.quadarix.modules.ota;

public class OtaInfo {

	private static String mac = "";
	private static String version = "";
	private static int updateStatus = 0;
	private static String apkVersion = "";
	private static String filePath = "";
	private static String description = "";
	private static int updateType = 0;
	private static String fileHash = "";

	public static String getMac() {
		return mac;
	}

	public static void setMac(String mac) {
		OtaInfo.mac = mac;
	}

	public static String getVersion() {
		return version;
	}

	public static void setVersion(String version) {
		OtaInfo.version = version;
	}

	/**
	 * Returns the same value as getVersion.
	 */
	public static String getInfo() {
		return version;
	}

	public static int getUpdateStatus() {
		return updateStatus;
	}

	public static void setUpdateStatus(int updateStatus) {
		OtaInfo.updateStatus = updateStatus;
	}

	public static String getApkVersion() {
		return apkVersion;
	}

	public static void setApkVersion(String apkVersion) {
		OtaInfo.apkVersion = apkVersion;
	}

	public static String getFilePath() {
		return filePath;
	}

	public static void setFilePath(String filePath) {
		OtaInfo.filePath = filePath;
	}

	public static String getDescription() {
		return description;
	}

	public static void setDescription(String description) {
		OtaInfo.description = description;
	}

	public static int getUpdateType() {
		return updateType;
	}

	public static void setUpdateType(int updateType) {
		OtaInfo.updateType = updateType;
	}

	public static String getFileHash() {
		return fileHash;
	}

	public static void setFileHash(String fileHash) {
		OtaInfo.fileHash = fileHash;
	}
}
