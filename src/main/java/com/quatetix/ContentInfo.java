/*
 * Carries one content record between the database, the download service and the bookshelf list.
 * DBHelper fills every persisted field from a cursor row and writes them all back on insert.
 * DownloadService reads the status, URLs, MD5 and category to fetch a file. It travels as the
 * "cInfo" extra of the service's start intent. The two check box flags live only in memory and are
 * never stored in the database.
 */
package com.quatetix;

import java.io.Serializable;

/**
 * One row of tb_content, plus the check box flags that the bookshelf list uses in edit mode.
 */
public class ContentInfo implements Serializable {
	/**
	 * Fixed at 1, so a serialized copy still reads back after fields are added or removed.
	 */
	private static final long serialVersionUID = 1L;

	// 下载状态
	public static final int DOWN_WAIT = 0;
	/**
	 * DownloadService writes this before it fetches a file and rechecks it before each chunk. Any
	 * other stored value stops the transfer.
	 */
	public static final int DOWN_ING = 1;
	/**
	 * Main writes this to pause a download. The service sees it on its next chunk and returns
	 * without writing any status of its own.
	 */
	public static final int DOWN_PAUSE = 2;
	public static final int DOWN_DONE = 3;
	/**
	 * Set when any exception ends the transfer or the MD5 check cannot be run.
	 */
	public static final int DOWN_FAIL = 4;
	/**
	 * Set when a file is fully received but its MD5 does not match coMD5. getStatusText shows
	 * "资源错误" for this value and for any value it does not know.
	 */
	public static final int DOWN_ERROR_RES = 5;

	// 上报给平台的状态
	public static final int PLAT_DONE = 1;
	/**
	 * These values are numbered apart from the DOWN_ constants: PLAT_DONE (1) has the same number
	 * as DOWN_ING. Only getResUrl should receive them.
	 */
	public static final int PLAT_FAIL = 2;

	/**
	 * Key for every lookup, update and delete in DBHelper, and for the service's set of items
	 * being downloaded.
	 */
	private String productGuid;
	/**
	 * Selects the co/<categoryId>/ folder that holds the downloaded file.
	 */
	private int categoryId;
	private String contentName;
	private String author;
	private String pressName;
	private String originFileType;
	private long contentSize;
	private String onShelvesDate;
	/**
	 * Holds one of the DOWN_ constants and drives both the service loop and the status text on the
	 * row.
	 */
	private int status;
	private String contentSource;
	private String productPath;
	private String publishDate;
	private String pressId;
	private String version;
	private String languageCode;
	private String languageName;
	private String deliveryCreateDate;
	private long lastAccessTime;
	/**
	 * Sent as DownloadItemID when completion is reported to the platform.
	 */
	private String downloadItemId;
	/**
	 * The last path segment of this URL becomes the saved file name.
	 */
	private String coUrl;
	private String roUrl;
	private String thumbUrl;
	/**
	 * Compared to the file digest without regard to case. A null or empty value skips the check.
	 */
	private String coMD5;
	private String roMD5;
	private int speed;
	private long breakPoint;
	/**
	 * A percentage from 0 to 100, written by the service only when the whole-percent value
	 * changes.
	 */
	private int progress;
	private long downloadTime;
	private String memberAccount;
	private String productName;
	private String categoryName;
	private int downloadStatus;
	private int priority;
	private int productId;
	/**
	 * The value the bookshelf and waiting-item queries filter on.
	 */
	private String industryCode;

	/**
	 * Not read from or written to the database, so every record loaded by DBHelper starts with
	 * this false.
	 */
	private boolean isShowCheckBox = false;
	/**
	 * Updated by the row's check box listener when the user ticks or clears the box.
	 */
	private boolean isChecked = false;

	public String getProductGuid() {
		return productGuid;
	}

	public void setProductGuid(String productGuid) {
		this.productGuid = productGuid;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getContentName() {
		return contentName;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPressName() {
		return pressName;
	}

	public void setPressName(String pressName) {
		this.pressName = pressName;
	}

	public String getOriginFileType() {
		return originFileType;
	}

	public void setOriginFileType(String originFileType) {
		this.originFileType = originFileType;
	}

	public long getContentSize() {
		return contentSize;
	}

	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

	public String getOnShelvesDate() {
		return onShelvesDate;
	}

	public void setOnShelvesDate(String onShelvesDate) {
		this.onShelvesDate = onShelvesDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getContentSource() {
		return contentSource;
	}

	public void setContentSource(String contentSource) {
		this.contentSource = contentSource;
	}

	public String getProductPath() {
		return productPath;
	}

	public void setProductPath(String productPath) {
		this.productPath = productPath;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getPressId() {
		return pressId;
	}

	public void setPressId(String pressId) {
		this.pressId = pressId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getLanguageName() {
		return languageName;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	public String getDeliveryCreateDate() {
		return deliveryCreateDate;
	}

	public void setDeliveryCreateDate(String deliveryCreateDate) {
		this.deliveryCreateDate = deliveryCreateDate;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public String getDownloadItemId() {
		return downloadItemId;
	}

	public void setDownloadItemId(String downloadItemId) {
		this.downloadItemId = downloadItemId;
	}

	public String getCoUrl() {
		return coUrl;
	}

	public void setCoUrl(String coUrl) {
		this.coUrl = coUrl;
	}

	public String getRoUrl() {
		return roUrl;
	}

	public void setRoUrl(String roUrl) {
		this.roUrl = roUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getCoMD5() {
		return coMD5;
	}

	public void setCoMD5(String coMD5) {
		this.coMD5 = coMD5;
	}

	public String getRoMD5() {
		return roMD5;
	}

	public void setRoMD5(String roMD5) {
		this.roMD5 = roMD5;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public long getBreakPoint() {
		return breakPoint;
	}

	public void setBreakPoint(long breakPoint) {
		this.breakPoint = breakPoint;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}

	public String getMemberAccount() {
		return memberAccount;
	}

	public void setMemberAccount(String memberAccount) {
		this.memberAccount = memberAccount;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	public boolean getIsShowCheckBox() {
		return isShowCheckBox;
	}

	/**
	 * Call this before the adapter is built. A row reads the flag once, when it is created.
	 */
	public void setisShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
	}

	public boolean getIsChecked() {
		return isChecked;
	}

	/**
	 * A direct call here does not change the box already on screen, because the row set its state
	 * only at creation.
	 */
	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
