/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex digits; %02x keeps the
 * leading zero, so byte 0x0a gives '0a', and a negative byte prints unsigned.
 */
package nnk.msgsrv.server;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	/**
	 * MD5加密，返回32位小写十六进制字符串
	 */
	public static String encryptMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
