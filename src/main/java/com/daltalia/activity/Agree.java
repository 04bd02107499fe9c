package com.daltalia.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Agreement screen: shows the agreement page of the login in a WebView, with a back panel on the
 * left and a call panel on the right of the title bar.
 */
public class Agree extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree);

		WebView wv = (WebView) findViewById(R.id.webView);
		// With a WebViewClient set, links on the page open inside this view rather than in a
		// browser app.
		wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setJavaScriptEnabled(true);
		// The page is fetched from the network each time, so a changed agreement shows on the next
		// open.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.loadUrl(mObj.Login.AGREE);

		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.info_menu_agree);
	}

	@Override
	public void onClick(View v) {
		// The left panel closes the screen. The right panel opens the service-centre call dialog.
		switch (v.getId()) {
		case R.id.titlebar_panel_left:
			finish();
			break;
		case R.id.titlebar_panel_right:
			mApp.showAlertTel(this);
			break;
		}
	}
}
