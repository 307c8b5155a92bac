/*
 * Drives DownloadService under Robolectric against a loopback TestPlatform, sending it intents the
 * way the app does and polling the database until the background downloads settle. The first test
 * serves a list of three items that end in three different ways: a good file, a missing file and a
 * checksum mismatch. The second slows the served body, to check that a pause intent stops a
 * download midway and that a resume intent then completes it.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quatetix.Db.DBHelper;
import com.quatetix.industryservice.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestPlatform platform;
	private DBHelper db;
	private ServiceController<DownloadService> service;

	@Before
	public void setUp() throws Exception {
		platform = new TestPlatform(tmp.getRoot());
		db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		// Created once for each test; start() sends every command to this same instance, so a
		// pause reaches the service that is running the download.
		service = Robolectric.buildService(DownloadService.class).create();
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	/**
	 * The intent has the service action, is limited to this package, and carries a tag that
	 * selects the command, plus the record it applies to when there is one; startCommand(0, 1)
	 * delivers it with no flags and start id 1.
	 */
	private void start(String tag, ContentInfo cInfo) {
		Intent intent = new Intent("com.quatetix.industryservice.DownloadService")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("tag", tag);
		if (cInfo != null) {
			intent.putExtra("cInfo", cInfo);
		}
		service.withIntent(intent).startCommand(0, 1);
	}

	/**
	 * Category 3 puts the downloaded file under co/3 in the home dir, as the length checks below
	 * expect.
	 */
	private String item(String guid, String coPath, String md5) {
		return "<DownloadItem><ProductGuid>" + guid + "</ProductGuid><CategoryId>3</CategoryId>"
				+ "<DownloadItemID>item-" + guid + "</DownloadItemID><CoUrl>" + platform.url(coPath) + "</CoUrl>"
				+ "<CoMd5>" + md5 + "</CoMd5></DownloadItem>";
	}

	private ContentInfo record(String guid) {
		return db.getContentRecordByGuid(guid).get(0);
	}

	/**
	 * Gives lowercase hex padded to 32 digits, because BigInteger drops leading zeros; a digest
	 * whose first byte is 0x0f would otherwise print only 31 digits.
	 */
	private static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	@Test
	public void listStartDownloadsWaitingItems() throws Exception {
		byte[] book = new byte[20000];
		platform.files.put("/co/ok.dcf", book);
		platform.files.put("/co/bad.dcf", book);
		// ok has a matching checksum, gone has no file and an empty checksum, and bad is served
		// the same bytes as ok but listed with the checksum of a single zero byte.
		platform.files.put("/web/getDownloadList.jsp", ("<XHRDBOSS><DownloadList>" + item("ok", "/co/ok.dcf", md5(book))
				+ item("gone", "/co/gone.dcf", "") + item("bad", "/co/bad.dcf", md5(new byte[1]))
				+ "</DownloadList></XHRDBOSS>").getBytes());
		// Tag 6 starts a run over the platform's list; the wait is on bad because it comes last in
		// the list.
		start("6", null);
		TestPlatform.waitFor(() -> db.getContentRecordByGuid("bad").size() == 1 && record("bad").getStatus() > ContentInfo.DOWN_PAUSE);

		// Expected: the list is requested with the terminal spec id; ok is done at 100 with all
		// 20000 bytes under co/3 and is reported as done; gone, a 404, fails; bad's checksum
		// mismatch gives a resource error.
		assertTrue(platform.requested("getDownloadList.jsp?ChannelCode=" + ConfigInfo.getTerminalSpecID()));
		assertEquals(ContentInfo.DOWN_DONE, record("ok").getStatus());
		assertEquals(100, record("ok").getProgress());
		assertEquals(20000, new File(ConfigInfo.getHomeDir() + "co/3/ok.dcf").length());
		assertTrue(platform.requested("updateDownloadTask.jsp?DownloadItemID=item-ok&State=" + ContentInfo.PLAT_DONE));
		assertEquals(ContentInfo.DOWN_FAIL, record("gone").getStatus());
		assertEquals(ContentInfo.DOWN_ERROR_RES, record("bad").getStatus());
	}

	@Test
	public void pauseStopsARunningDownloadAndResumeFinishesIt() throws Exception {
		// At 20 ms for each 1 KB chunk, the 200 KB body takes about 4 s, which is long enough to
		// pause it midway.
		platform.chunkDelayMs = 20;
		platform.files.put("/co/slow.dcf", new byte[200 * 1024]);
		platform.files.put("/web/getDownloadList.jsp",
				("<XHRDBOSS><DownloadList>" + item("slow", "/co/slow.dcf", "") + "</DownloadList></XHRDBOSS>").getBytes());
		// A null tag also starts a list run; the wait only returns once the row exists and some
		// bytes have arrived.
		start(null, null);
		TestPlatform.waitFor(() -> db.getContentRecordByGuid("slow").size() == 1 && record("slow").getProgress() > 0);

		// The row is marked paused before tag 1 is sent, in the same order that a tap on the
		// bookshelf uses.
		db.updateContentRecord("slow", "Status", ContentInfo.DOWN_PAUSE);
		start("1", record("slow"));
		Thread.sleep(500);
		// Two readings taken 1 s apart must match, which shows the download has stopped, and the
		// progress must still be short of 100.
		int progress = record("slow").getProgress();
		Thread.sleep(1000);
		assertEquals(progress, record("slow").getProgress());
		assertTrue(progress < 100);
		assertEquals(ContentInfo.DOWN_PAUSE, record("slow").getStatus());

		// Full speed again; the row is set to downloading and tag 2 resumes it, which must finish
		// the whole 200 KB file.
		platform.chunkDelayMs = 0;
		db.updateContentRecord("slow", "Status", ContentInfo.DOWN_ING);
		start("2", record("slow"));
		TestPlatform.waitFor(() -> record("slow").getStatus() == ContentInfo.DOWN_DONE);
		assertEquals(200 * 1024, new File(ConfigInfo.getHomeDir() + "co/3/slow.dcf").length());
	}
}
