/*
 * Downloads a URL into a file with a plain GET. An existing file is never overwritten, and a
 * failed transfer leaves no partial file behind.
 */
package com.quatetix.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

	/** GET请求的响应内容 */
	public static InputStream getInputStreamFromUrl(String urlStr) throws IOException {
		// Uses the default connection settings: GET, no timeouts set, and redirects handled by
		// HttpURLConnection.
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		return conn.getInputStream();
	}

	/**
	 * 下载文件到 path + fileName
	 * 
	 * @return 0 保存成功，1 文件已存在，-1 出错
	 */
	public static int downFile(String urlStr, String path, String fileName) {
		File file = new File(path + fileName);
		// A file already present returns 1 without any network call, so a name can only be fetched
		// again after it is deleted.
		if (file.exists()) {
			return 1;
		}
		try {
			new File(path).mkdirs();
			InputStream in = getInputStreamFromUrl(urlStr);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			// Deletes a partial file after a failure, so the next call does not see it as present
			// and return 1.
			file.delete();
			return -1;
		}
	}
}
