/*
 * Tests the bookshelf activity Main under Robolectric: the rows it lists from the database, what a
 * tap on a row does in each download state, deleting in edit mode, the viewer it starts for a
 * finished item, and its refresh timer. Each test inserts records through the DBHelper singleton
 * before start() builds the activity. It then drives the screen with clicks and list taps, idling
 * the main looper after each one so that posted work runs. Finally it checks the database, the
 * started intents, dialogs, toasts and files under the home dir, and the status reports the
 * loopback TestPlatform recorded.
 */
package com.quatetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.Db.DBHelper;
import com.quatetix.org.xhrd.android.fbreader.FBReader;
import com.xhrd.XHRD.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestPlatform platform;
	private DBHelper db;
	private String home;
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void setUp() throws Exception {
		platform = new TestPlatform(tmp.getRoot());
		home = ConfigInfo.getHomeDir();
		db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// A Main that is still open is paused before the server stops; a Main that finished
		// itself, as in the back-key test, is skipped.
		if (controller != null && !main.isFinishing()) {
			controller.pause();
		}
		platform.stop();
	}

	/**
	 * Category 7 puts the record's files under co/7, where protect() writes them; its urls point
	 * at the loopback server.
	 */
	private ContentInfo record(String guid, int status, String type) {
		ContentInfo c = new ContentInfo();
		c.setProductGuid(guid);
		c.setContentName("book " + guid);
		c.setStatus(status);
		c.setCategoryId(7);
		c.setOriginFileType(type);
		c.setDownloadItemId("item-" + guid);
		c.setCoUrl(platform.url("/co/" + guid + ".dcf"));
		c.setRoUrl(platform.url("/ro/" + guid + ".dr"));
		c.setIndustryCode(ConfigInfo.getIndustryCode());
		db.insertContentRecord(c);
		return c;
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so whatever it does on
		// resume has already happened when this returns.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	private ContentItemAdapter adapter() {
		// In this layout, the list of rows carries the id ButtonSelectAll.
		return (ContentItemAdapter) ((ListView) main.findViewById(R.id.ButtonSelectAll)).getAdapter();
	}

	private String rowText(int position, int id) {
		// Inflates a fresh row for the position, with no parent, only to read one text field from
		// it.
		return ((TextView) adapter().getView(position, null, null).findViewById(id)).getText().toString();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int position) {
		shadowOf((ListView) main.findViewById(R.id.ButtonSelectAll)).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int status(String guid) {
		return db.getContentRecordByGuid(guid).get(0).getStatus();
	}

	private Intent nextService() {
		// Each call removes the next service start from the queue, so a null means nothing was
		// started since the previous call.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Writes a .dcf (IV + AES-CBC) and a rights object with its key, and the device certificate files. */
	private void protect(ContentInfo c, byte[] plain) throws Exception {
		// The key and the IV are both 16 bytes: the AES-128 key size, and the CBC block size that
		// DRMAgent splits off the front of the .dcf.
		byte[] key = "0123456789abcdef".getBytes();
		byte[] iv = "fedcba9876543210".getBytes();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		write(home + "co/7/" + c.getProductGuid() + ".dcf", iv, cipher.doFinal(plain));
		write(home + "ro/" + c.getProductGuid() + ".dr",
				("<o-ex:rights><KeyValue>" + Base64.encodeToString(key, Base64.NO_WRAP) + "</KeyValue></o-ex:rights>").getBytes());
		write(home + "cert/DeviceCert", "cert".getBytes());
		write(home + "cert/DeviceKey", "key".getBytes());
	}

	private static void write(String path, byte[]... parts) throws Exception {
		// Parent folders are created because co/7, ro and cert don't exist yet in a fresh home
		// dir.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		for (byte[] p : parts) {
			out.write(p);
		}
		out.close();
	}

	@Test
	public void bookshelfListsRecordsAndRefreshReloads() {
		// Rows follow insertion order, and each one shows the label for its record's status.
		record("a", ContentInfo.DOWN_DONE, ".pdf");
		record("b", ContentInfo.DOWN_PAUSE, ".epub");
		start();
		assertEquals(ConfigInfo.getMainTitle(), ((TextView) main.findViewById(R.id.TextViewUserName)).getText().toString());
		assertEquals(2, adapter().getCount());
		assertEquals("book a", rowText(0, R.id.content_name));
		assertEquals("完成", rowText(0, R.id.content_status));
		assertEquals("暂停", rowText(1, R.id.content_status));

		// A record added after start only shows up once the refresh click reloads the list from
		// the database.
		record("c", ContentInfo.DOWN_WAIT, ".pdf");
		click(R.id.ImageButtonRefresh);
		assertEquals(3, adapter().getCount());
		assertEquals("等待", rowText(2, R.id.content_status));
	}

	@Test
	public void emptyShelfOpensWebBrowser() {
		// With no records at all, Main starts WebBrowser straight away.
		start();
		assertEquals(WebBrowser.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void defaultHomeDirWithoutSdCardShowsHint() {
		// With the property cleared, the home dir falls back to its default under /sdcard; the
		// test expects a dialog with the title checked below and no started activity, then deletes
		// the database files the run left there, and /sdcard too if it didn't exist before.
		System.clearProperty("quatetix.homeDir");
		boolean hadSdcard = new File("/sdcard").exists();
		try {
			start();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("提示", shadowOf(dialog).getTitle().toString());
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			new File("/sdcard/xhrd4/xhrd.db").delete();
			new File("/sdcard/xhrd4/xhrd.db-journal").delete();
			new File("/sdcard/xhrd4").delete();
			if (!hadSdcard) {
				new File("/sdcard").delete();
			}
		}
	}

	@Test
	public void openingFinishedItemsDecryptsAndStartsTheirViewer() throws Exception {
		// Rows are p (pdf), e (epub), n (pdf) and t (txt), in that order; n gets no encrypted file
		// or rights object.
		ContentInfo pdf = record("p", ContentInfo.DOWN_DONE, ".pdf");
		ContentInfo epub = record("e", ContentInfo.DOWN_DONE, ".epub");
		record("n", ContentInfo.DOWN_DONE, ".pdf");
		ContentInfo txt = record("t", ContentInfo.DOWN_DONE, ".txt");
		protect(pdf, "%PDF-1.4 plain".getBytes());
		protect(epub, "epub plain".getBytes());
		protect(txt, "text plain".getBytes());
		start();

		// The pdf is decrypted next to its .dcf as p.pdf and handed to an outside viewer through
		// ACTION_VIEW, with the file's uri and the pdf mime type.
		tap(0);
		File decrypted = new File(home + "co/7/p.pdf");
		assertArrayEquals("%PDF-1.4 plain".getBytes(), java.nio.file.Files.readAllBytes(decrypted.toPath()));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(decrypted), view.getData());

		// The epub is decrypted as e.epub and opened in FBReader, with the plain file path as the
		// intent's data.
		tap(1);
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(home + "co/7/e.epub", reader.getData().toString());

		// n has no .dcf or rights file, so decryption fails; an error dialog shows and no activity
		// is started.
		tap(2);
		assertEquals("错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(main).getNextStartedActivity());

		// The txt file has no viewer, so a toast is shown instead.
		tap(3);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文件格式暂不支持"));
	}

	@Test
	public void tappingRowsPausesAndResumesDownloads() {
		// Unlike the resume test, where a failed record makes start send tag 6, no service is
		// started here.
		record("w", ContentInfo.DOWN_WAIT, ".pdf");
		record("i", ContentInfo.DOWN_ING, ".pdf");
		record("p", ContentInfo.DOWN_PAUSE, ".pdf");
		record("f", ContentInfo.DOWN_ING, ".pdf");
		record("x", ContentInfo.DOWN_WAIT, ".pdf");
		start();
		assertNull(nextService());

		// A waiting row is paused in the database only; no intent is sent.
		tap(0);
		assertEquals(ContentInfo.DOWN_PAUSE, status("w"));
		assertNull(nextService());

		// A downloading row is paused in the database, and tag 1 goes with the record to the
		// service in this package.
		tap(1);
		assertEquals(ContentInfo.DOWN_PAUSE, status("i"));
		Intent pause = nextService();
		assertEquals("1", pause.getStringExtra("tag"));
		assertEquals("com.quatetix.industryservice.DownloadService", pause.getAction());
		assertEquals(main.getPackageName(), pause.getPackage());
		assertEquals("i", ((ContentInfo) pause.getSerializableExtra("cInfo")).getProductGuid());

		// A paused row is set to downloading and resumed with tag 2.
		tap(2);
		assertEquals(ContentInfo.DOWN_ING, status("p"));
		assertEquals("2", nextService().getStringExtra("tag"));

		// the service failed "f" since the list was drawn; a row drawn as waiting that the
		// service has started is left alone
		db.updateContentRecord("f", "Status", ContentInfo.DOWN_FAIL);
		click(R.id.ImageButtonRefresh);
		db.updateContentRecord("x", "Status", ContentInfo.DOWN_ING);
		tap(4);
		assertEquals(ContentInfo.DOWN_ING, status("x"));
		assertNull(nextService());
		// A failed row is restarted the same way a paused one is: it is set to downloading and tag
		// 2 is sent.
		tap(3);
		assertEquals(ContentInfo.DOWN_ING, status("f"));
		assertEquals("2", nextService().getStringExtra("tag"));
	}

	@Test
	public void editModeSelectsAndDeletes() throws Exception {
		// d is finished and has its encrypted file, its rights object and a decrypted d.pdf beside
		// them, so the delete below has all three to remove.
		ContentInfo done = record("d", ContentInfo.DOWN_DONE, ".pdf");
		record("w", ContentInfo.DOWN_WAIT, ".pdf");
		record("i", ContentInfo.DOWN_ING, ".pdf");
		protect(done, "plain".getBytes());
		write(home + "co/7/d.pdf", "plain".getBytes());
		start();

		// Here by_author enters edit mode: library_tree_item_name shows as the delete button,
		// by_author hides, and every row shows a check box.
		click(R.id.by_author);
		assertEquals(View.VISIBLE, main.findViewById(R.id.library_tree_item_name).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.by_author).getVisibility());
		assertEquals(View.VISIBLE, adapter().getView(0, null, null).findViewById(R.id.content_check).getVisibility());
		// Checks row 0 (d) and deletes it; its record, .dcf, decrypted .pdf and rights file must
		// all be gone, leaving two rows.
		adapter().getView(0, null, null).findViewById(R.id.content_check).performClick();
		click(R.id.library_tree_item_name);
		assertTrue(db.getContentRecordByGuid("d").isEmpty());
		assertFalse(new File(home + "co/7/d.dcf").exists());
		assertFalse(new File(home + "co/7/d.pdf").exists());
		assertFalse(new File(home + "ro/d.dr").exists());
		assertEquals(2, adapter().getCount());

		// recent selects every remaining row; deleting the unfinished w and i reports each to the
		// platform as failed, off the main thread, hence waitFor, while the finished d is never
		// reported.
		click(R.id.recent);
		click(R.id.library_tree_item_name);
		assertEquals(0, adapter().getCount());
		TestPlatform.waitFor(() -> platform.requested("DownloadItemID=item-w&State=" + ContentInfo.PLAT_FAIL)
				&& platform.requested("DownloadItemID=item-i&State=" + ContentInfo.PLAT_FAIL));
		assertFalse(platform.requested("DownloadItemID=item-d"));

		// Edit leaves edit mode and swaps the two buttons back.
		click(R.id.Edit);
		assertEquals(View.VISIBLE, main.findViewById(R.id.by_author).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.Edit).getVisibility());

		click(R.id.by_author);
		// In edit mode the first back press only leaves edit mode; the second press finishes the
		// activity.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.VISIBLE, main.findViewById(R.id.by_author).getVisibility());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void resumeRetriesFailedItemsAndTimerFollowsTheDatabase() throws Exception {
		// On start, a failed record goes back to waiting with a download time set, and tag 6 is
		// sent so the service starts its list run.
		record("f", ContentInfo.DOWN_FAIL, ".pdf");
		start();
		assertEquals(ContentInfo.DOWN_WAIT, status("f"));
		assertTrue(db.getContentRecordByGuid("f").get(0).getDownloadTime() > 0);
		assertEquals("6", nextService().getStringExtra("tag"));

		// After the refresh, rows are f, a and b, so holder 1 is a and row 2 is b.
		record("a", ContentInfo.DOWN_ING, ".pdf");
		record("b", ContentInfo.DOWN_ING, ".pdf");
		click(R.id.ImageButtonRefresh);
		ArrayList<ContentItemAdapter.ContentItemViewHolder> holders = adapter().getHolders();
		// The 3.2 s sleep lets the timer fire at least once, and idling runs it: a's new progress
		// reaches the old holder's bar, while b's change to done rebuilds the holders, and row 2
		// then shows the finished label.
		db.updateContentRecord("a", "Progress", 40);
		db.updateContentRecord("b", "Status", ContentInfo.DOWN_DONE);
		Thread.sleep(3200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, holders.get(1).prgBar.getProgress());
		assertNotSame(holders, adapter().getHolders());
		assertEquals("完成", rowText(2, R.id.content_status));
	}
}
