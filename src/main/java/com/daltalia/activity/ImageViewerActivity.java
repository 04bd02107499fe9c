/*
 * Displays one drawable resource under a title, both taken from the launching Intent's "Title" and
 * "ResName" extras. The left title panel closes the screen, and the right panel is hidden.
 */
package com.daltalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageViewerActivity extends BaseActivity implements View.OnClickListener {

	ImageView mImage;
	String mTitle;
	int mResId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageviewer);

		// getData must run before initView, because initView reads mTitle and mResId.
		getData();
		initView();
	}

	private void initView() {
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(mTitle);

		View panel = findViewById(R.id.titlebar_panel_left);
		panel.setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setVisibility(View.INVISIBLE);
		
		mImage = (ImageView) findViewById(R.id.iv_image);
		mImage.setImageResource(mResId);
	}

	private void getData() {
		Intent i = getIntent();
		mTitle = i.getStringExtra("Title"); 
		// The resource id defaults to 0 when "ResName" is missing, and the title is null when
		// "Title" is missing.
		mResId = i.getIntExtra("ResName", 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_panel_left:
			finish();
			break;
		}
	}
}
