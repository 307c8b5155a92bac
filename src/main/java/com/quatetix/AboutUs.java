/*
 * Shows the about page without a title bar, then puts the about_title string into the header text
 * view of the about_us layout.
 */
package com.quatetix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.xhrd.XHRD.R;

/**
 * 关于我们
 */
public class AboutUs extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_us);
		((TextView) findViewById(R.id.TextViewUserName)).setText(R.string.about_title);
	}
}
