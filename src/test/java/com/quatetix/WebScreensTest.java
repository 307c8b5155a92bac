/*
 * Tests how the screens lead to one another and which pages their web views load. Main,
 * WebBrowser, HomeActivity and AboutUs are built under Robolectric, their buttons are clicked, and
 * the tests check the next started activity or service and the web view's last loaded url. The
 * shadow web view only records urls, so the portal pages, which sit at a fixed host, are never
 * fetched. The TestPlatform is needed only for its settings and for one article url.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	/**
	 * The portal desk page, with the terminal spec id and the industry code as parameters;
	 * WebBrowser loads it when started without extras, and again when its subscription button is
	 * clicked.
	 */
	private static final String DESK = "http://www.portal.example:7001/web/indexDesk.jsp?TerminalSpec="
			+ ConfigInfo.getTerminalSpecID() + "&industryCode=" + ConfigInfo.getIndustryCode();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestPlatform platform;

	@Before
	public void setUp() throws Exception {
		platform = new TestPlatform(tmp.getRoot());
	}

	@After
	public void tearDown() {
		platform.stop();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call reads the start made by
	 * this click, provided earlier starts have already been taken.
	 */
	private static String startedBy(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static String loadedUrl(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.NewsItemTitle)).getLastLoadedUrl();
	}

	@Test
	public void menuButtonsStartTheirScreens() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// Throws away the WebBrowser start that an empty shelf causes, so that the next read is
		// the start made by the button.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.ImageButtonLatestNews).performClick();
		Intent news = shadowOf(main).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), news.getComponent().getClassName());
		// Exactly clear-top plus single-top, so an existing HomeActivity is brought back rather
		// than stacked again.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, news.getFlags());
		assertEquals(WebBrowser.class.getName(), startedBy(main, R.id.ImageButtonMySubscription));
		assertEquals(AboutUs.class.getName(), startedBy(main, R.id.ImageButtonAboutUs));
		controller.pause();

		WebBrowser browser = Robolectric.buildActivity(WebBrowser.class).setup().get();
		assertEquals(HomeActivity.class.getName(), startedBy(browser, R.id.ImageButtonLatestNews));
		assertEquals(Main.class.getName(), startedBy(browser, R.id.ImageButtonMyBookshelf));
		assertEquals(AboutUs.class.getName(), startedBy(browser, R.id.ImageButtonAboutUs));
	}

	@Test
	public void webBrowserLoadsThePortalOrTheGivenUrl() {
		// Started without extras, WebBrowser loads the desk page and shows the main title.
		WebBrowser desk = Robolectric.buildActivity(WebBrowser.class).setup().get();
		assertEquals(DESK, loadedUrl(desk));
		assertEquals(ConfigInfo.getMainTitle(), ((TextView) desk.findViewById(R.id.TextViewUserName)).getText().toString());

		// With flag "1" and a url, WebBrowser loads that url and shows no dialog; the subscription
		// button then returns to the desk page.
		Intent article = new Intent(RuntimeEnvironment.getApplication(), WebBrowser.class)
				.putExtra("flag", "1").putExtra("url", platform.url("/article.html"));
		WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, article).setup().get();
		assertEquals(platform.url("/article.html"), loadedUrl(browser));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		browser.findViewById(R.id.ImageButtonMySubscription).performClick();
		assertEquals(DESK, loadedUrl(browser));

		// With flag "1" but no url, the alert with the message checked below is shown.
		Intent noUrl = new Intent(RuntimeEnvironment.getApplication(), WebBrowser.class).putExtra("flag", "1");
		Robolectric.buildActivity(WebBrowser.class, noUrl).setup();
		assertEquals("网络异常，请检查网络后重试...",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void homeShowsNewsAndStartsTheDownloadServiceAboutUsShowsItsText() {
		// HomeActivity loads the news page, starts the download service with no tag (which, as
		// DownloadServiceTest shows, also starts a list run), and opens WebBrowser from its
		// subscription button.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(ConfigInfo.getMainTitle(), ((TextView) home.findViewById(R.id.TextViewUserName)).getText().toString());
		assertTrue(loadedUrl(home).startsWith("http://www.portal.example:7001/web/indexNews.jsp?TerminalSpec="));
		Intent service = shadowOf(home).getNextStartedService();
		assertEquals("com.quatetix.industryservice.DownloadService", service.getAction());
		assertEquals(home.getPackageName(), service.getPackage());
		assertNull(service.getStringExtra("tag"));
		assertEquals(WebBrowser.class.getName(), startedBy(home, R.id.ImageButtonMySubscription));

		// AboutUs shows the about_text string resource.
		AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		assertEquals(about.getString(R.string.about_text), ((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}
}
