/*
 * Computes MD5 digests of files, strings and byte arrays and renders them as lowercase hex. Every
 * method shares one static MessageDigest built in the static initializer, and each digest() call
 * resets it for the next use. If MD5 is unavailable, digest stays null and every hashing call
 * throws NullPointerException.
 */
package com.quadarix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具，输出小写十六进制字符串
 */
public class UrlKeyHasher {

	protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	protected static MessageDigest digest = null;
	static {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
			System.err.println(UrlKeyHasher.class.getName()
					+ "初始化失败，MessageDigest不支持MD5Util。");
			nsae.printStackTrace();
		}
	}

	public static String md5OfFile(File file) throws IOException {
		InputStream fis = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		int numRead = 0;
		// The loop ends when read returns -1 at end of file, or 0.
		while ((numRead = fis.read(buffer)) > 0) {
			digest.update(buffer, 0, numRead);
		}
		fis.close();
		return toHexString(digest.digest());
	}

	public static String md5OfString(String input) {
		// getBytes uses the platform default charset, so non-ASCII text can hash differently on
		// devices with other defaults.
		byte[] bytes = input.getBytes();
		return md5OfBytes(bytes);
	}

	public static String md5OfBytes(byte[] bytes) {
		digest.update(bytes);
		return toHexString(digest.digest());
	}

	private static String toHex(byte bytes[], int off, int len) {
		StringBuffer hexStr = new StringBuffer(len * 2);
		int end = off + len;
		for (int i = off; i < end; i++) {
			appendHexByte(bytes[i], hexStr);
		}
		return hexStr.toString();
	}

	private static void appendHexByte(byte b, StringBuffer hexbuf) {
		// Example: byte 0xA7 (-89) gives (b & 0xf0) >> 4 = 0xA and b & 0xf = 7, so it appends
		// "a7". Masking before the shift keeps sign extension out of the index.
		char high = hexDigits[(b & 0xf0) >> 4];
		char low = hexDigits[b & 0xf];
		hexbuf.append(high);
		hexbuf.append(low);
	}

	private static String toHexString(byte bytes[]) {
		return toHex(bytes, 0, bytes.length);
	}

}
