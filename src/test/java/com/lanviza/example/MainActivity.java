package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The example host app's main activity, which the manifest's meta-data names.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A single line of text is the activity's whole content.
		TextView text = new TextView(this);
		text.setText("The app under test");
		setContentView(text);
	}
}
