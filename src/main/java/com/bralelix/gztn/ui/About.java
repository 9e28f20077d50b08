/*
 * Shows the about screen and fills the version text view with a label plus the application's
 * version name; any exception while reading the version leaves the text as the layout set it.
 */
package com.bralelix.gztn.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.R;

public class About extends BaseActivity {
	
	private AppContext appCtx;
	
	private TextView verTx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		appCtx = (AppContext)getApplication();
		
		verTx = (TextView)findViewById(R.id.version);
		try {
			verTx.setText("版本号 : " + appCtx.getVersionName());
		} catch (Exception e) {
		}
	}
	
}
