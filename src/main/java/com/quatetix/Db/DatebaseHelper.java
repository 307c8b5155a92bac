/*
 * Creates and migrates the app's SQLite schema: a content table keyed by product GUID and a
 * category table keyed by category ID. onCreate and onUpgrade both build tables through
 * createTable. onUpgrade rebuilds only the content table and carries its rows across. The public
 * column-name constants double as the vocabulary other code uses to address these tables.
 */
package com.quatetix.Db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatebaseHelper extends SDSQLiteOpenHelper {
	/**
	 * The type fragments are padded with spaces so they can be concatenated straight between a
	 * column name and a following keyword, e.g. "ProductGuid" + " text " + " PRIMARY KEY" gives
	 * "ProductGuid text  PRIMARY KEY". Under SQLite's type-affinity rules "Integer" maps to
	 * INTEGER, "text" to TEXT, "Double" and "Float" to REAL, and "Short" and "Long" to NUMERIC.
	 */
	public static final String STRING = " text ";
	public static final String INTEGER = " Integer ";
	public static final String SHORT = " Short ";
	public static final String LONG = " Long ";
	public static final String DOUBLE = " Double ";
	public static final String FLOAT = " Float ";
	public static final String BYTES = " Blob ";

	// 最近阅读表
	public static final String TB_RECENT_NAME = "tb_recent";
	/**
	 * createTable never creates tb_recent, and the 1-to-2 upgrade drops it, so these names
	 * describe no table that this class builds.
	 */
	public static final String TB_RECENT_COL_PRODUCT_GUID = "ProductGuid";
	public static final String TB_RECENT_COL_LAST_ACCESS_TIME = "LastAccessTime";
	// 内容的远程操作表
	public static final String TB_OPERATION_NAME = "tb_operation";
	/**
	 * Neither createTable nor onUpgrade creates, reads or drops tb_operation; within this class
	 * these names are only string constants.
	 */
	public static final String TB_OPERATION_COL_OPERATION_NAME = "OperationName";
	public static final String TB_OPERATION_COL_OPERATION_OBJECT = "OperationObject";
	public static final String TB_OPERATION_COL_OPERATION_RESULT = "OperationResult";
	public static final String TB_OPERATION_COL_OPERATION_TIME = "OperationTime";
	public static final String TB_OPERATION_COL_OPERATION_DURATION = "OperationDuration";
	public static final String TB_OPERATION_COL_NUMBER = "Number";
	public static final String TB_OPERATION_COL_HAS_SUBMIT = "HasSubmit";

	// 下载表信息
	public static final String TB_DOWNLOAD_NAME = "tb_download";
	/**
	 * Despite sitting under the download heading, these TB_CONTENT_COL_* names are columns of
	 * tb_content, which createTable declares. tb_download itself is never created here and is
	 * dropped on upgrade.
	 */
	public static final String TB_CONTENT_COL_DOWNLOADITEMID = "DownloadItemID";
	public static final String TB_CONTENT_COL_CO_URL = "CoUrl";
	public static final String TB_CONTENT_COL_RO_URL = "RoUrl";
	public static final String TB_CONTENT_COL_THUMB_URL = "ThumbUrl";
	public static final String TB_CONTENT_COL_CO_MD5 = "CoMD5";
	public static final String TB_CONTENT_COL_RO_MD5 = "RoMD5";
	public static final String TB_CONTENT_COL_SPEED = "Speed";
	public static final String TB_CONTENT_COL_BREAKPOINT = "BreakPoint";
	public static final String TB_CONTENT_COL_PROGRESS = "Progress";

	// 目录信息
	public static final String TB_CATEGORY_NAME = "tb_category";
	/**
	 * CategoryID is the primary key of tb_category, so each category ID can appear in at most one
	 * row.
	 */
	public static final String TB_CATEGORY_COL_CATEGORY_ID = "CategoryID";
	public static final String TB_CATEGORY_COL_CATEGORY_NAME = "CategoryName";

	// 内容的信息表
	public static final String TB_CONTENT_NAME = "tb_content";
	/**
	 * ProductGuid is the text primary key of tb_content. A second row with the same GUID violates
	 * the primary-key uniqueness constraint, so replacing a record means deleting the old row
	 * first.
	 */
	public static final String TB_CONTENT_COL_PRODUCT_GUID = "ProductGuid";
	public static final String TB_CONTENT_COL_CATEGORY_ID = "CategoryId";
	public static final String TB_CONTENT_COL_CONTENT_NAME = "ContentName";
	public static final String TB_CONTENT_COL_AUTHOR = "Author";
	public static final String TB_CONTENT_COL_PRESS_NAME = "PressName";
	public static final String TB_CONTENT_COL_ORIGIN_FILE_TYPE = "OriginFileType";
	public static final String TB_CONTENT_COL_CONTENT_SIZE = "ContentSize";
	public static final String TB_CONTENT_COL_ONSHELVES_DATE = "OnShelvesDate";
	public static final String TB_CONTENT_COL_STATUS = "Status";
	public static final String TB_CONTENT_COL_CONTENT_SOURCE = "ContentSource";
	public static final String TB_CONTENT_COL_PRODUCT_PATH = "ProductPath";
	public static final String TB_CONTENT_COL_PUBLISH_DATE = "PublishDate";
	public static final String TB_CONTENT_COL_PRESS_ID = "PressId";
	public static final String TB_CONTENT_COL_VERSION = "Version";
	public static final String TB_CONTENT_COL_LANGUAGE_CODE = "LanguageCode";
	public static final String TB_CONTENT_COL_LANGUAGE_NAME = "LanguageName";
	public static final String TB_CONTENT_COL_DELIVERY_CREATE_DATE = "DeliveryCreateDate";
	public static final String TB_CONTENT_COL_LAST_ACCESS_TIME = "LastAccessTime";
	public static final String TB_CONTENT_COL_DOWNLOAD_TIME = "DownloadTime";
	public static final String TB_CONTENT_COL_MEMBER_ACCOUNT = "MemberAccount";
	public static final String TB_CONTENT_COL_PRODUCT_NAME = "ProductName";
	public static final String TB_CONTENT_COL_CATEGORY_NAME = "CategoryName";
	public static final String TB_CONTENT_COL_DOWNLOAD_STATUS = "DownloadStatus";
	public static final String TB_CONTENT_COL_PRIORITY = "Priority";
	public static final String TB_CONTENT_COL_PRODUCT_ID = "ProductId";

	/**
	 * IndustryCode is the last column in the CREATE statement. The 1-to-2 migration does not copy
	 * it, so migrated rows hold NULL here.
	 */
	public static final String TB_CONTENT_COL_INDUSTRY_CODE = "IndustryCode";

	/**
	 * The arguments are handed unchanged to SDSQLiteOpenHelper. The version given here is the
	 * number that a schema change must bump for onUpgrade to run.
	 */
	public DatebaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh database gets both tables in one pass; no rows are inserted.
		createTable(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Only the exact pair oldVersion 1 to newVersion 2 does anything. Any other pair, including
	 * skipping from 1 to 3, leaves the schema unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1 && newVersion == 2) {
			// The old content table is parked under this prefix, as tmp_tb_content, while the new
			// one is built.
			final String tmp = "tmp_";
			// 删除不需要的表
			db.execSQL("DROP TABLE IF EXISTS " + TB_DOWNLOAD_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TB_RECENT_NAME);

			// The rename must come before createTable. Otherwise CREATE TABLE IF NOT EXISTS would
			// find tb_content still present and skip it, leaving the old schema in place.
			db.execSQL("ALTER TABLE " + TB_CONTENT_NAME + " RENAME TO " + tmp
					+ TB_CONTENT_NAME);

			// tb_category already exists at this point, so IF NOT EXISTS leaves it and its rows
			// alone; only tb_content is recreated.
			createTable(db);

			// 迁移数据
			db.execSQL("INSERT INTO "
					+ TB_CONTENT_NAME
					+ "("
					+ DatebaseHelper.TB_CONTENT_COL_PRODUCT_GUID
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CATEGORY_ID
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CONTENT_NAME
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_AUTHOR
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PRESS_NAME
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_ORIGIN_FILE_TYPE
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CONTENT_SIZE
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_ONSHELVES_DATE
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_STATUS
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CO_URL
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_RO_URL
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_THUMB_URL
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CO_MD5
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_RO_MD5
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_SPEED
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_BREAKPOINT
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_DOWNLOADITEMID
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PROGRESS
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_MEMBER_ACCOUNT
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PRODUCT_NAME
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CATEGORY_NAME
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_DOWNLOAD_STATUS
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PRIORITY
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PRODUCT_ID
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_DOWNLOAD_TIME
					+ ")"
					+ " SELECT "
					+ DatebaseHelper.TB_CONTENT_COL_PRODUCT_GUID
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CATEGORY_ID
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CONTENT_NAME
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_AUTHOR
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PRESS_NAME
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_ORIGIN_FILE_TYPE
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CONTENT_SIZE
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_ONSHELVES_DATE
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_STATUS
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CO_URL
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_RO_URL
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_THUMB_URL
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CO_MD5
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_RO_MD5
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_SPEED
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_BREAKPOINT
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_DOWNLOADITEMID
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PROGRESS
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_MEMBER_ACCOUNT
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PRODUCT_NAME
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_CATEGORY_NAME
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_DOWNLOAD_STATUS
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PRIORITY
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_PRODUCT_ID
					+ ","
					+ DatebaseHelper.TB_CONTENT_COL_DOWNLOAD_TIME
					+ " FROM " + tmp + TB_CONTENT_NAME);
			// 删除临时表
			db.execSQL("DROP TABLE IF EXISTS " + tmp + TB_CONTENT_NAME);
		}
	}

	/**
	 * Builds the CREATE statements by concatenating column-name constants with the padded type
	 * fragments. Both statements use IF NOT EXISTS, so a call simply skips any table that already
	 * exists. Every tb_content column except ProductGuid is nullable with no default, so an insert
	 * that omits a column stores NULL. A column added to this statement after version 2 appears
	 * only in new databases and in the 1-to-2 path, not in databases already at version 2.
	 */
	private void createTable(SQLiteDatabase db) {
		// 内容信息表
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TB_CONTENT_NAME
				+ " ("
				+ TB_CONTENT_COL_PRODUCT_GUID
				+ STRING
				+ " PRIMARY KEY,"
				+ TB_CONTENT_COL_CATEGORY_ID
				+ INTEGER
				+ ","
				+ TB_CONTENT_COL_CONTENT_NAME
				+ STRING
				+ ","
				+ TB_CONTENT_COL_AUTHOR
				+ STRING
				+ ","
				+ TB_CONTENT_COL_PRESS_NAME
				+ STRING
				+ ","
				+ TB_CONTENT_COL_ORIGIN_FILE_TYPE
				+ STRING
				+ ","
				+ TB_CONTENT_COL_CONTENT_SIZE
				+ LONG
				+ ","
				+ TB_CONTENT_COL_ONSHELVES_DATE
				+ STRING
				+ ","
				+ TB_CONTENT_COL_STATUS
				+ INTEGER
				+ ","
				+ TB_CONTENT_COL_CONTENT_SOURCE
				+ STRING
				+ ","
				+ TB_CONTENT_COL_PRODUCT_PATH
				+ STRING
				+ ","
				+ TB_CONTENT_COL_PUBLISH_DATE
				+ STRING
				+ ","
				+ TB_CONTENT_COL_PRESS_ID
				+ STRING
				+ ","
				+ TB_CONTENT_COL_VERSION
				+ STRING
				+ ","
				+ TB_CONTENT_COL_LANGUAGE_CODE
				+ STRING
				+ ","
				+ TB_CONTENT_COL_LANGUAGE_NAME
				+ STRING
				+ ","
				+ TB_CONTENT_COL_DELIVERY_CREATE_DATE
				+ STRING
				+ ","
				+ TB_CONTENT_COL_LAST_ACCESS_TIME
				+ LONG
				+ ","
				+ TB_CONTENT_COL_DOWNLOADITEMID
				+ STRING
				+ ","
				+ TB_CONTENT_COL_CO_URL
				+ STRING
				+ ","
				+ TB_CONTENT_COL_RO_URL
				+ STRING
				+ ","
				+ TB_CONTENT_COL_THUMB_URL
				+ STRING
				+ ","
				+ TB_CONTENT_COL_CO_MD5
				+ STRING
				+ ","
				+ TB_CONTENT_COL_RO_MD5
				+ STRING
				+ ","
				+ TB_CONTENT_COL_SPEED
				+ INTEGER
				+ ","
				+ TB_CONTENT_COL_BREAKPOINT
				+ LONG
				+ ","
				+ TB_CONTENT_COL_PROGRESS
				+ INTEGER
				+ ","
				+ TB_CONTENT_COL_DOWNLOAD_TIME
				+ LONG
				+ ","
				+ TB_CONTENT_COL_MEMBER_ACCOUNT
				+ STRING
				+ ","
				+ TB_CONTENT_COL_PRODUCT_NAME
				+ STRING
				+ ","
				+ TB_CONTENT_COL_CATEGORY_NAME
				+ STRING
				+ ","
				+ TB_CONTENT_COL_DOWNLOAD_STATUS
				+ INTEGER
				+ ","
				+ TB_CONTENT_COL_PRIORITY
				+ INTEGER
				+ ","
				+ TB_CONTENT_COL_PRODUCT_ID
				+ INTEGER
				+ ","
				+ TB_CONTENT_COL_INDUSTRY_CODE
				+ STRING + " )");
		// 目录信息表
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_CATEGORY_NAME + " ("
				+ TB_CATEGORY_COL_CATEGORY_ID + INTEGER + " PRIMARY KEY,"
				+ TB_CATEGORY_COL_CATEGORY_NAME + STRING + " )");
	}
}
