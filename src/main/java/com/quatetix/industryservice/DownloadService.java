/*
 * Downloads content files in the background, keeping their state in the database. A start without
 * a tag, or with tag "6", runs downloadList: it parses the server list into the database, then
 * downloads each waiting item in turn on one new thread. Tag "2" with a record starts that one
 * item on its own thread. Each download writes DOWN_ING first, streams the file while rechecking
 * the stored status, and finally writes the resulting status. The shared downloading set makes
 * sure two threads never fetch the same GUID at once.
 */
package com.quatetix.industryservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatetix.ConfigInfo;
import com.quatetix.ContentInfo;
import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.XMLParse.ParseDownloadList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Downloads the content files. Tags of the start intent: "1" pause (Main has already written
 * DOWN_PAUSE, and a download goes on only while its Status is DOWN_ING), "2" download the item
 * again, "6" or none: fetch the download list, then download every waiting item.
 */
public class DownloadService extends Service {
	/**
	 * Set in onCreate, which runs before any onStartCommand.
	 */
	private DBHelper mDB;
	// 正在下载的内容GUID
	private final HashSet<String> downloading = new HashSet<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		mDB = DBHelper.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the service. It is then handled as a list
		// fetch.
		String tag = intent == null ? null : intent.getStringExtra("tag");
		final ContentInfo cInfo = intent == null ? null : (ContentInfo) intent.getSerializableExtra("cInfo");
		System.out.println("[DownloadService]------>tag " + tag);
		// Any tag not handled in these branches, tag "1" included, starts no work.
		if ("2".equals(tag) && cInfo != null) {
			new Thread() {
				public void run() {
					download(cInfo);
				}
			}.start();
		} else if (tag == null || "6".equals(tag)) {
			// Each start with no tag, or with tag "6", begins its own list thread. The downloading
			// set keeps two such threads from fetching the same item.
			new Thread() {
				public void run() {
					downloadList();
				}
			}.start();
		}
		// The service is not restarted with a null intent after the process is killed.
		return START_NOT_STICKY;
	}

	/** 获取下载列表，依次下载等待中的内容 */
	private void downloadList() {
		// The list must be stored in the database before the query, so new items show up as
		// DOWN_WAIT.
		new ParseDownloadList().xmlParse(ConfigInfo.getDownloadListUrl(), mDB);
		ArrayList<ContentInfo> waits = mDB.getContentRecordByStatusAndIndustryCode(
				ContentInfo.DOWN_WAIT, ConfigInfo.getIndustryCode());
		for (ContentInfo cInfo : waits) {
			// The status is read again because the earlier downloads in this loop may take long,
			// and Main may have paused or deleted the item meanwhile.
			if (getStatus(cInfo.getProductGuid()) == ContentInfo.DOWN_WAIT) {
				download(cInfo);
			}
		}
	}

	private int getStatus(String guid) {
		ArrayList<ContentInfo> list = mDB.getContentRecordByGuid(guid);
		return list.isEmpty() ? -1 : list.get(0).getStatus();
	}

	private void download(ContentInfo cInfo) {
		String guid = cInfo.getProductGuid();
		synchronized (downloading) {
			// add returns false when another thread already holds this GUID, and this call then
			// does nothing.
			if (!downloading.add(guid)) {
				return;
			}
		}
		try {
			mDB.updateContentRecord(guid, "Status", ContentInfo.DOWN_ING);
			int status = downloadFile(cInfo);
			// -1 means the user stopped the download. The status they wrote, such as DOWN_PAUSE,
			// is left in place.
			if (status >= 0) {
				mDB.updateContentRecord(guid, "Status", status);
				System.out.println("[DownloadService]------>" + guid + " status " + status);
			}
			if (status == ContentInfo.DOWN_DONE) {
				report(cInfo);
			}
		} finally {
			// Runs even after an exception, so the item can be downloaded again later.
			synchronized (downloading) {
				downloading.remove(guid);
			}
		}
	}

	/**
	 * @return the new Status, or -1 when the download stopped because the Status is no longer
	 *         DOWN_ING (paused or deleted)
	 */
	private int downloadFile(ContentInfo cInfo) {
		String guid = cInfo.getProductGuid();
		String path = FileDirectory.getCOPath(ConfigInfo.getHomeDir(), cInfo.getCategoryId());
		File file = new File(path + FileDirectory.getFileNameByURL(cInfo.getCoUrl()));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(cInfo.getCoUrl()).openConnection();
			// The value is -1 when the server sends no length. Progress then stays unchanged until
			// the final 100 is written.
			long total = conn.getContentLength();
			new File(path).mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n, progress = 0;
				while ((n = in.read(buffer)) != -1) {
					// The database is queried once per chunk. This is how a pause or delete from
					// Main reaches a running download.
					if (getStatus(guid) != ContentInfo.DOWN_ING) {
						System.out.println("[DownloadService]------>" + guid + " stopped");
						return -1;
					}
					out.write(buffer, 0, n);
					done += n;
					// Integer percent with one write per change. For total 200000 and done 8192,
					// 819200/200000 gives 4, so 4 is written once.
					if (total > 0 && done * 100 / total != progress) {
						progress = (int) (done * 100 / total);
						mDB.updateContentRecord(guid, "Progress", progress);
					}
				}
			} finally {
				in.close();
				out.close();
				// Closing the streams and disconnecting also happen when the loop returns -1.
				conn.disconnect();
			}
			mDB.updateContentRecord(guid, "Progress", 100);
			String md5 = cInfo.getCoMD5();
			// The digest is checked only after the whole file is written and closed.
			if (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(getFileMD5(file))) {
				return ContentInfo.DOWN_ERROR_RES;
			}
			return ContentInfo.DOWN_DONE;
		} catch (Exception e) {
			e.printStackTrace();
			return ContentInfo.DOWN_FAIL;
		}
	}

	private static String getFileMD5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// %032x keeps leading zeros, so a digest whose first byte is 0x0a gives "0a..." and still
		// has 32 characters.
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}

	/** 向平台上报下载完成 */
	private void report(ContentInfo cInfo) {
		// Sent only after a DOWN_DONE result, never for failures.
		String reponseUrl = ConfigInfo.getResUrl(cInfo, ContentInfo.PLAT_DONE);
		System.out.println("the responseUrl is " + reponseUrl);
		try {
			HttpURLConnection conRespon = (HttpURLConnection) new URL(reponseUrl).openConnection();
			try {
				// Asking for the response code is what sends the request. The code is logged, and
				// a failure is only printed.
				System.out.println("the responseCode of the updateDownloadTask is  " + conRespon.getResponseCode());
			} finally {
				conRespon.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
