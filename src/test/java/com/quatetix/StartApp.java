package com.quatetix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatetix.Db.DBHelper;
import com.quatetix.industryservice.DownloadService;
import com.xhrd.XHRD.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the test run): Robolectric as the host starts the launcher, runs the
 * service starts that it makes, and prints what the screen shows and what the shelf then holds.
 * mvn -q test -Dtest=StartApp -Dquatetix.homeDir=... -Dquatetix.platformUrl=...
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		System.out.println("title: " + ((TextView) home.findViewById(R.id.TextViewUserName)).getText());
		System.out.println("page: " + shadowOf((WebView) home.findViewById(R.id.NewsItemTitle)).getLastLoadedUrl());
		Intent intent;
		// Runs each start the launcher queued in its own DownloadService, since Robolectric does
		// not run services by itself.
		while ((intent = shadowOf(home).getNextStartedService()) != null) {
			Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		}
		DBHelper db = DBHelper.getInstance(home);
		String code = ConfigInfo.getIndustryCode();
		// Waits at least 1 s and at most 30 s (300 × 100 ms). Past the first second it stops once
		// nothing is waiting or downloading.
		for (int i = 0; i < 300 && (i < 10
				|| !db.getContentRecordByStatusAndIndustryCode(ContentInfo.DOWN_WAIT, code).isEmpty()
				|| !db.getContentRecordByStatusAndIndustryCode(ContentInfo.DOWN_ING, code).isEmpty()); i++) {
			Thread.sleep(100);
		}
		for (ContentInfo c : db.getContentRecordByIndustryCode(code)) {
			System.out.println("shelf: " + c.getContentName() + " status " + c.getStatus() + " progress " + c.getProgress());
		}
	}
}
