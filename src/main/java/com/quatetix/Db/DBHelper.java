/*
 * Reads and writes content records in the tb_content table. All access goes through one
 * process-wide instance. Each query builds a ContentInfo per row through toContentInfo, and insert
 * maps the same fields back. Updates change one column at a time, matched by product GUID. The
 * database handle comes from getDb, which builds a new helper when the home dir string changes, so
 * callers see the database of the current home dir.
 */
package com.quatetix.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatetix.ConfigInfo;
import com.quatetix.ContentInfo;

import java.util.ArrayList;

/**
 * Content records of the bookshelf. The database lies in the home dir, which is read at each
 * call, so a new home dir opens its own database.
 */
public class DBHelper {
	/**
	 * File name of the database, placed under the current home dir.
	 */
	private static final String DB_NAME = "xhrd.db";
	/**
	 * Passed to the helper on every rebuild. Raising it triggers the helper's upgrade path on next
	 * open.
	 */
	private static final int DB_VERSION = 2;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static DBHelper instance = null;

	/**
	 * The application context, so the singleton does not keep the calling Activity alive.
	 */
	private Context context;
	private DatebaseHelper helper = null;
	/**
	 * The home dir the current helper was built for, compared on every getDb call.
	 */
	private String homeDir = null;

	private DBHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first caller's context is used, and later context arguments are ignored. The method
	 * is synchronized so two threads cannot each create an instance.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance;
	}

	/**
	 * Synchronized because the service threads and the UI thread all call this, and the helper and
	 * homeDir pair must change together.
	 */
	private synchronized SQLiteDatabase getDb() {
		String home = ConfigInfo.getHomeDir();
		// The helper is null on the first call. After that it is rebuilt only on a real change:
		// moving from /sdcard/xhrd4/ to /sdcard/other/ builds a new helper, while repeat calls
		// with the same string reuse the old one.
		if (helper == null || !home.equals(homeDir)) {
			homeDir = home;
			helper = new DatebaseHelper(context, DB_NAME, null, DB_VERSION);
		}
		// Asked for on every call. The helper hands back its open database while it stays open.
		return helper.getWritableDatabase();
	}

	/**
	 * Returns an empty list, never null, when no row matches.
	 */
	public ArrayList<ContentInfo> getContentRecordByIndustryCode(String industryCode) {
		return query(DatebaseHelper.TB_CONTENT_COL_INDUSTRY_CODE + "=?", new String[] { industryCode });
	}

	/**
	 * A list is returned because the GUID column is not enforced as unique here. Callers in the
	 * service read only the first element.
	 */
	public ArrayList<ContentInfo> getContentRecordByGuid(String guid) {
		return query(DatebaseHelper.TB_CONTENT_COL_PRODUCT_GUID + "=?", new String[] { guid });
	}

	/**
	 * The status is bound as a string argument, and SQLite compares it against the stored integer
	 * column.
	 */
	public ArrayList<ContentInfo> getContentRecordByStatusAndIndustryCode(int status, String industryCode) {
		return query(DatebaseHelper.TB_CONTENT_COL_STATUS + "=? AND "
				+ DatebaseHelper.TB_CONTENT_COL_INDUSTRY_CODE + "=?",
				new String[] { String.valueOf(status), industryCode });
	}

	/**
	 * Writes every persisted field of the record. The two check box flags are not stored.
	 */
	public void insertContentRecord(ContentInfo cInfo) {
		ContentValues values = new ContentValues();
		values.put(DatebaseHelper.TB_CONTENT_COL_PRODUCT_GUID, cInfo.getProductGuid());
		values.put(DatebaseHelper.TB_CONTENT_COL_CATEGORY_ID, cInfo.getCategoryId());
		values.put(DatebaseHelper.TB_CONTENT_COL_CONTENT_NAME, cInfo.getContentName());
		values.put(DatebaseHelper.TB_CONTENT_COL_AUTHOR, cInfo.getAuthor());
		values.put(DatebaseHelper.TB_CONTENT_COL_PRESS_NAME, cInfo.getPressName());
		values.put(DatebaseHelper.TB_CONTENT_COL_ORIGIN_FILE_TYPE, cInfo.getOriginFileType());
		values.put(DatebaseHelper.TB_CONTENT_COL_CONTENT_SIZE, cInfo.getContentSize());
		values.put(DatebaseHelper.TB_CONTENT_COL_ONSHELVES_DATE, cInfo.getOnShelvesDate());
		values.put(DatebaseHelper.TB_CONTENT_COL_STATUS, cInfo.getStatus());
		values.put(DatebaseHelper.TB_CONTENT_COL_CONTENT_SOURCE, cInfo.getContentSource());
		values.put(DatebaseHelper.TB_CONTENT_COL_PRODUCT_PATH, cInfo.getProductPath());
		values.put(DatebaseHelper.TB_CONTENT_COL_PUBLISH_DATE, cInfo.getPublishDate());
		values.put(DatebaseHelper.TB_CONTENT_COL_PRESS_ID, cInfo.getPressId());
		values.put(DatebaseHelper.TB_CONTENT_COL_VERSION, cInfo.getVersion());
		values.put(DatebaseHelper.TB_CONTENT_COL_LANGUAGE_CODE, cInfo.getLanguageCode());
		values.put(DatebaseHelper.TB_CONTENT_COL_LANGUAGE_NAME, cInfo.getLanguageName());
		values.put(DatebaseHelper.TB_CONTENT_COL_DELIVERY_CREATE_DATE, cInfo.getDeliveryCreateDate());
		values.put(DatebaseHelper.TB_CONTENT_COL_LAST_ACCESS_TIME, cInfo.getLastAccessTime());
		values.put(DatebaseHelper.TB_CONTENT_COL_DOWNLOADITEMID, cInfo.getDownloadItemId());
		values.put(DatebaseHelper.TB_CONTENT_COL_CO_URL, cInfo.getCoUrl());
		values.put(DatebaseHelper.TB_CONTENT_COL_RO_URL, cInfo.getRoUrl());
		values.put(DatebaseHelper.TB_CONTENT_COL_THUMB_URL, cInfo.getThumbUrl());
		values.put(DatebaseHelper.TB_CONTENT_COL_CO_MD5, cInfo.getCoMD5());
		values.put(DatebaseHelper.TB_CONTENT_COL_RO_MD5, cInfo.getRoMD5());
		values.put(DatebaseHelper.TB_CONTENT_COL_SPEED, cInfo.getSpeed());
		values.put(DatebaseHelper.TB_CONTENT_COL_BREAKPOINT, cInfo.getBreakPoint());
		values.put(DatebaseHelper.TB_CONTENT_COL_PROGRESS, cInfo.getProgress());
		values.put(DatebaseHelper.TB_CONTENT_COL_DOWNLOAD_TIME, cInfo.getDownloadTime());
		values.put(DatebaseHelper.TB_CONTENT_COL_MEMBER_ACCOUNT, cInfo.getMemberAccount());
		values.put(DatebaseHelper.TB_CONTENT_COL_PRODUCT_NAME, cInfo.getProductName());
		values.put(DatebaseHelper.TB_CONTENT_COL_CATEGORY_NAME, cInfo.getCategoryName());
		values.put(DatebaseHelper.TB_CONTENT_COL_DOWNLOAD_STATUS, cInfo.getDownloadStatus());
		values.put(DatebaseHelper.TB_CONTENT_COL_PRIORITY, cInfo.getPriority());
		values.put(DatebaseHelper.TB_CONTENT_COL_PRODUCT_ID, cInfo.getProductId());
		values.put(DatebaseHelper.TB_CONTENT_COL_INDUSTRY_CODE, cInfo.getIndustryCode());
		// Adds a new row even when a row with the same GUID already exists, since no conflict rule
		// is given.
		getDb().insert(DatebaseHelper.TB_CONTENT_NAME, null, values);
	}

	/**
	 * Removes every row with this GUID. Files on disk are left alone and are removed separately.
	 */
	public void deleteContentRecord(String guid) {
		getDb().delete(DatebaseHelper.TB_CONTENT_NAME,
				DatebaseHelper.TB_CONTENT_COL_PRODUCT_GUID + "=?", new String[] { guid });
	}

	/** Status (int) and DownloadTime (long) both arrive here. */
	public void updateContentRecord(String guid, String column, long value) {
		// The column name is used as given, and the value is always stored as a long. Progress
		// values from DownloadService also come through here. Every row with this GUID is changed.
		ContentValues values = new ContentValues();
		values.put(column, value);
		getDb().update(DatebaseHelper.TB_CONTENT_NAME, values,
				DatebaseHelper.TB_CONTENT_COL_PRODUCT_GUID + "=?", new String[] { guid });
	}

	/**
	 * Passing null columns selects all columns. With no ORDER BY, the row order is whatever SQLite
	 * returns.
	 */
	private ArrayList<ContentInfo> query(String selection, String[] args) {
		ArrayList<ContentInfo> list = new ArrayList<ContentInfo>();
		Cursor c = getDb().query(DatebaseHelper.TB_CONTENT_NAME, null, selection, args, null, null, null);
		// The cursor is closed in finally, so a failure while mapping a row does not leak it.
		try {
			while (c.moveToNext()) {
				list.add(toContentInfo(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Looks up each column by name on every row, so the table's column order does not matter. The
	 * check box flags keep their default false.
	 */
	private ContentInfo toContentInfo(Cursor c) {
		ContentInfo cInfo = new ContentInfo();
		cInfo.setProductGuid(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_PRODUCT_GUID)));
		cInfo.setCategoryId(c.getInt(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_CATEGORY_ID)));
		cInfo.setContentName(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_CONTENT_NAME)));
		cInfo.setAuthor(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_AUTHOR)));
		cInfo.setPressName(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_PRESS_NAME)));
		cInfo.setOriginFileType(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_ORIGIN_FILE_TYPE)));
		cInfo.setContentSize(c.getLong(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_CONTENT_SIZE)));
		cInfo.setOnShelvesDate(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_ONSHELVES_DATE)));
		cInfo.setStatus(c.getInt(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_STATUS)));
		cInfo.setContentSource(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_CONTENT_SOURCE)));
		cInfo.setProductPath(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_PRODUCT_PATH)));
		cInfo.setPublishDate(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_PUBLISH_DATE)));
		cInfo.setPressId(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_PRESS_ID)));
		cInfo.setVersion(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_VERSION)));
		cInfo.setLanguageCode(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_LANGUAGE_CODE)));
		cInfo.setLanguageName(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_LANGUAGE_NAME)));
		cInfo.setDeliveryCreateDate(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_DELIVERY_CREATE_DATE)));
		cInfo.setLastAccessTime(c.getLong(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_LAST_ACCESS_TIME)));
		cInfo.setDownloadItemId(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_DOWNLOADITEMID)));
		cInfo.setCoUrl(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_CO_URL)));
		cInfo.setRoUrl(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_RO_URL)));
		cInfo.setThumbUrl(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_THUMB_URL)));
		cInfo.setCoMD5(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_CO_MD5)));
		cInfo.setRoMD5(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_RO_MD5)));
		cInfo.setSpeed(c.getInt(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_SPEED)));
		cInfo.setBreakPoint(c.getLong(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_BREAKPOINT)));
		cInfo.setProgress(c.getInt(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_PROGRESS)));
		cInfo.setDownloadTime(c.getLong(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_DOWNLOAD_TIME)));
		cInfo.setMemberAccount(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_MEMBER_ACCOUNT)));
		cInfo.setProductName(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_PRODUCT_NAME)));
		cInfo.setCategoryName(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_CATEGORY_NAME)));
		cInfo.setDownloadStatus(c.getInt(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_DOWNLOAD_STATUS)));
		cInfo.setPriority(c.getInt(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_PRIORITY)));
		cInfo.setProductId(c.getInt(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_PRODUCT_ID)));
		cInfo.setIndustryCode(c.getString(c.getColumnIndex(DatebaseHelper.TB_CONTENT_COL_INDUSTRY_CODE)));
		return cInfo;
	}
}
