/*
 * Tests for the download-list parser and the database helper, run under Robolectric against a
 * loopback TestPlatform whose folder becomes the home dir. Each parse test serves a list XML at
 * /web/list through the platform's file map, has ParseDownloadList fetch it and store it through
 * the DBHelper singleton, and then checks the stored rows, the files written under the home dir
 * and the requests the platform recorded. The last test writes a version-1 database file directly
 * into the home dir and then reads it through the helper, to check that its content rows survive
 * the upgrade.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.quatetix.Db.DBHelper;
import com.quatetix.XMLParse.ParseDownloadList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	/**
	 * A fresh folder for each test; setUp hands it to TestPlatform, so each test gets its own home
	 * dir.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestPlatform platform;
	private DBHelper db;
	private String home;
	private String h;

	@Before
	public void setUp() throws Exception {
		// Created first because its constructor sets the quatetix.homeDir and quatetix.platformUrl
		// system properties to this test's folder and server, before the home dir is read on the
		// next line.
		platform = new TestPlatform(tmp.getRoot());
		home = ConfigInfo.getHomeDir();
		// Base url for content and rights files that are never put in the file map, so any fetch
		// under /h/ gets a 404 from the platform.
		h = platform.url("/h/");
		db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	/**
	 * DownloadItemID and MemberAccount are built from the guid so later checks can match them; for
	 * example, item("a", ...) gives item-a and member-a.
	 */
	static String item(String guid, String coUrl, String roUrl) {
		return "<DownloadItem><ProductGuid>" + guid + "</ProductGuid><CategoryId>7</CategoryId>"
				+ "<ContentName>name " + guid + "</ContentName><OriginFileType>pdf</OriginFileType>"
				+ "<DownloadItemID>item-" + guid + "</DownloadItemID><CoUrl>" + coUrl + "</CoUrl>"
				+ "<RoUrl>" + roUrl + "</RoUrl><MemberAccount>member-" + guid + "</MemberAccount></DownloadItem>";
	}

	/**
	 * With no items this still gives a well-formed, empty DownloadList.
	 */
	static String list(String... items) {
		StringBuilder sb = new StringBuilder("<XHRDBOSS><DownloadList>");
		for (String i : items) {
			sb.append(i);
		}
		return sb.append("</DownloadList></XHRDBOSS>").toString();
	}

	/**
	 * Every call stores its list under the same key, so it replaces the previous list before
	 * xmlParse fetches it.
	 */
	private boolean parse(String xml) {
		platform.files.put("/web/list", xml.getBytes());
		return new ParseDownloadList().xmlParse(platform.url("/web/list"), db);
	}

	@Test
	public void xmlParseInsertsReplacesAndReports() throws Exception {
		// Only item a's rights url points at a served file; the rights urls of b, c and d are
		// under /h/ and get 404s.
		platform.files.put("/ro/a.dr", "rights a".getBytes());
		assertTrue(parse(list(item("a", h + "a.dcf", platform.url("/ro/a.dr")),
				item("b", h + "b.dcf", h + "b.dr"), item("c", h + "c.dcf", h + "c.dr"),
				item("d", h + "d.dcf", h + "d.dr"))));
		ContentInfo a = db.getContentRecordByGuid("a").get(0);
		// After the first parse: every item is stored as waiting, the file type gains a leading
		// dot (pdf becomes .pdf), a's rights file is saved as ro/a.dr under the home dir, and the
		// member account is taken from d, the last item.
		assertEquals(ContentInfo.DOWN_WAIT, a.getStatus());
		assertEquals(".pdf", a.getOriginFileType());
		assertEquals(4, db.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode()).size());
		assertTrue(new File(home + "ro/a.dr").exists());
		assertEquals("member-d", ConfigInfo.getMemberAccount());

		// Puts b, c and d into three different states, so that the second parse, whose content
		// urls differ, shows how each state is treated.
		db.updateContentRecord("b", "Status", ContentInfo.DOWN_ERROR_RES);
		db.updateContentRecord("c", "Status", ContentInfo.DOWN_DONE);
		db.updateContentRecord("d", "Status", ContentInfo.DOWN_PAUSE);
		db.updateContentRecord("d", "Progress", 30);
		assertTrue(parse(list(item("a", h + "a2.dcf", platform.url("/ro/a.dr")),
				item("b", h + "b.dcf", h + "b.dr"), item("c", h + "c2.dcf", h + "c.dr"),
				item("d", h + "d2.dcf", h + "d.dr"))));
		// Expected: a, still waiting, takes its new url; b, a resource error, goes back to
		// waiting; c, done, keeps its old url and is reported to the platform as done; d, paused
		// at 30, keeps its old url.
		assertEquals(h + "a2.dcf", db.getContentRecordByGuid("a").get(0).getCoUrl());
		assertEquals(ContentInfo.DOWN_WAIT, db.getContentRecordByGuid("b").get(0).getStatus());
		assertEquals(h + "c.dcf", db.getContentRecordByGuid("c").get(0).getCoUrl());
		assertEquals(h + "d.dcf", db.getContentRecordByGuid("d").get(0).getCoUrl());
		assertTrue(platform.requested("updateDownloadTask.jsp?DownloadItemID=item-c&State=" + ContentInfo.PLAT_DONE));
	}

	@Test
	public void roFileNameLeavingTheRoFolderIsRefused() {
		// The rights url's path ends in "..", which would name a file outside the ro folder; no
		// request may go to it, and the item is still stored once.
		assertTrue(parse(list(item("e", h + "e.dcf", platform.url("/web/..")))));
		assertFalse(platform.requested("/web/.."));
		assertEquals(1, db.getContentRecordByGuid("e").size());
	}

	@Test
	public void brokenListOrNoServerReturnsFalse() {
		// An unclosed document and a url the platform answers with a 404 must both make xmlParse
		// return false.
		assertFalse(parse("<XHRDBOSS><DownloadList>"));
		assertFalse(new ParseDownloadList().xmlParse(platform.url("/missing"), db));
	}

	@Test
	public void upgradeFromVersionOneKeepsContentRows() {
		// Builds a version-1 database by hand: tb_content with the old column set, a tb_download
		// table, and one row whose status is 3.
		new File(home).mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(home + "xhrd.db", null);
		old.execSQL("CREATE TABLE tb_content (ProductGuid text PRIMARY KEY, CategoryId Integer, ContentName text,"
				+ " Author text, PressName text, OriginFileType text, ContentSize Long, OnShelvesDate text,"
				+ " Status Integer, CoUrl text, RoUrl text, ThumbUrl text, CoMD5 text, RoMD5 text, Speed Integer,"
				+ " BreakPoint Long, DownloadItemID text, Progress Integer, MemberAccount text, ProductName text,"
				+ " CategoryName text, DownloadStatus Integer, Priority Integer, ProductId Integer, DownloadTime Long)");
		old.execSQL("CREATE TABLE tb_download (x text)");
		old.execSQL("INSERT INTO tb_content (ProductGuid, ContentName, Status) VALUES ('old', 'old book', 3)");
		old.setVersion(1);
		old.close();

		// The first read through the helper has to upgrade the file; the row must keep its name,
		// and its stored status 3 must come back as DOWN_DONE.
		ContentInfo c = db.getContentRecordByGuid("old").get(0);
		assertEquals("old book", c.getContentName());
		assertEquals(ContentInfo.DOWN_DONE, c.getStatus());
	}
}
