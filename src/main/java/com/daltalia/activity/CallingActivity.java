/*
 * Shows the calling layout on creation, taking network checks, progress dialogs and tab navigation
 * from BaseActivity.
 */
package com.daltalia.activity;

import android.os.Bundle;

public class CallingActivity extends BaseActivity {	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calling_activity);
	}
}
