package com.quatetix.FileUtils;

import com.quatetix.ContentInfo;

import java.io.File;

/**
 * Where content lies under the home dir: rights objects in ro/, content files in one co/ folder
 * per category.
 */
public class FileDirectory {

	public static String getRoPath(String homeDir) {
		return homeDir + "ro/";
	}

	public static String getCOPath(String homeDir, int categoryId) {
		return homeDir + "co/" + categoryId + "/";
	}

	/** URL的最后一段作为文件名 */
	public static String getFileNameByURL(String url) {
		if (url == null) {
			return null;
		}
		// With no slash this gives the whole URL; a trailing slash gives an empty name.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** 删除内容文件、解密后的文件和版权文件 */
	public static void deleteContent(String homeDir, ContentInfo cInfo) {
		String coPath = getCOPath(homeDir, cInfo.getCategoryId());
		// A missing file just makes delete return false, so deleting a half-downloaded item works.
		new File(coPath + getFileNameByURL(cInfo.getCoUrl())).delete();
		// The name is the guid followed directly by originFileType, with no separator added.
		new File(coPath + cInfo.getProductGuid() + cInfo.getOriginFileType()).delete();
		new File(getRoPath(homeDir) + getFileNameByURL(cInfo.getRoUrl())).delete();
	}
}
