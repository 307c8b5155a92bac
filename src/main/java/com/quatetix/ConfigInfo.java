/*
 * Supplies the terminal's fixed identity values and builds the two platform URLs from them. Each
 * URL is made fresh on every call, so a new platform property takes effect on the next request.
 * The member account is one static value that all callers share.
 */
package com.quatetix;

/**
 * Terminal settings. The home dir and the platform address are Java system properties, read at
 * each call: quatetix.homeDir (default /sdcard/xhrd4/) and quatetix.platformUrl (default the
 * portal host).
 */
public class ConfigInfo {
	private static final String INDUSTRY_CODE = "0001";
	private static final String TERMINAL_SPEC_ID = "XHRD-T1";
	private static final String TERMINAL_ID = "XHRD000001";
	private static final String MAIN_TITLE = "行业资讯";

	/**
	 * Starts empty, and the shown code keeps no copy of it elsewhere.
	 */
	private static String memberAccount = "";

	public static String getHomeDir() {
		return System.getProperty("quatetix.homeDir", "/sdcard/xhrd4/");
	}

	/** 平台地址 */
	private static String getPlatformUrl() {
		return System.getProperty("quatetix.platformUrl", "http://www.portal.example:7001/web/");
	}

	/** 终端证书目录 */
	public static String getCertBasePath() {
		return getHomeDir() + "cert/";
	}

	public static String getIndustryCode() {
		return INDUSTRY_CODE;
	}

	public static String getTerminalSpecID() {
		return TERMINAL_SPEC_ID;
	}

	public static String getTerminalID() {
		return TERMINAL_ID;
	}

	public static String getMainTitle() {
		return MAIN_TITLE;
	}

	public static String getMemberAccount() {
		return memberAccount;
	}

	public static void setMemberAccount(String account) {
		memberAccount = account;
	}

	/** 下载任务状态上报地址 */
	public static String getResUrl(ContentInfo cInfo, int state) {
		// Values go into the query string as they are, with no URL encoding. For example, item
		// "42" with state PLAT_DONE gives
		// updateDownloadTask.jsp?DownloadItemID=42&State=1&DeviceCode=XHRD000001.
		return getPlatformUrl() + "updateDownloadTask.jsp?DownloadItemID=" + cInfo.getDownloadItemId()
				+ "&State=" + state + "&DeviceCode=" + TERMINAL_ID;
	}

	/** 终端下载列表地址 */
	public static String getDownloadListUrl() {
		// The terminal spec ID is sent as the ChannelCode parameter.
		return getPlatformUrl() + "getDownloadList.jsp?ChannelCode=" + TERMINAL_SPEC_ID
				+ "&DeviceCode=" + TERMINAL_ID;
	}
}
