/*
 * STAND-IN for the native, device-bound DRM agent library, which can't be had here. It keeps
 * only the members that Main calls: the PIN check looks for the device certificate and key
 * files, and the decryption reads the content key from the rights object (base64 in a
 * <KeyValue> element) and decrypts the .dcf (a 16-byte IV, then AES-128-CBC with PKCS5 padding).
 */
package com.quatetix.DRMAgent;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DRMAgent {
	private static final int ERR_NO_CERT = 1;
	private static final int ERR_NO_FILE = 2;
	private static final int ERR_NO_KEY = 3;
	private static final int ERR_BAD_KEY = 4;

	private String certPath;
	private String keyPath;

	public DRMAgent(String certPath, String keyPath) {
		this.certPath = certPath;
		this.keyPath = keyPath;
	}

	public int DRM_VerifyPIN(byte[] pin) {
		return new File(certPath).exists() && new File(keyPath).exists() ? 0 : ERR_NO_CERT;
	}

	public int DRM_DecryptWholeFile(String coFile, String roFile, String outFile) {
		byte[] co;
		String ro;
		try {
			co = readFile(coFile);
			ro = new String(readFile(roFile), "UTF-8");
		} catch (IOException e) {
			return ERR_NO_FILE;
		}
		int start = ro.indexOf("<KeyValue>");
		int end = ro.indexOf("</KeyValue>");
		if (start < 0 || end < start) {
			return ERR_NO_KEY;
		}
		try {
			byte[] key = Base64.decode(ro.substring(start + "<KeyValue>".length(), end).trim(), Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(co, 0, 16));
			byte[] plain = cipher.doFinal(co, 16, co.length - 16);
			FileOutputStream out = new FileOutputStream(outFile);
			try {
				out.write(plain);
			} finally {
				out.close();
			}
			return 0;
		} catch (GeneralSecurityException e) {
			return ERR_BAD_KEY;
		} catch (IllegalArgumentException e) {
			return ERR_BAD_KEY;
		} catch (IOException e) {
			return ERR_NO_FILE;
		}
	}

	private static byte[] readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
