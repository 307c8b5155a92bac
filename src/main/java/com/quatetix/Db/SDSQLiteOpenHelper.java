package com.quatetix.Db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatetix.ConfigInfo;

import java.io.File;

/**
 * SQLiteOpenHelper that keeps its database file in the home dir on the SD card instead of the
 * app's private folder.
 */
public abstract class SDSQLiteOpenHelper extends SQLiteOpenHelper {

	public SDSQLiteOpenHelper(Context context, String name,
			CursorFactory factory, int version) {
		// An absolute path as the name puts the file outside the app's databases folder.
		super(context, getSDPath(name), factory, version);
	}

	private static String getSDPath(String name) {
		File dir = new File(ConfigInfo.getHomeDir());
		// SQLite does not create parent folders, so the home dir must exist before the open.
		dir.mkdirs();
		return new File(dir, name).getAbsolutePath();
	}
}
