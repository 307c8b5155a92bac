/*
 * STAND-IN for the embedded e-book reader activity (a whole reader, not rebuilt here): it only
 * shows which book it was asked to open.
 */
package com.quatetix.org.xhrd.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class FBReader extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("FBReader: " + getIntent().getData());
		setContentView(text);
	}
}
