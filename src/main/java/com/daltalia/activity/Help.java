/*
 * Shows a help page in a WebView, loading the address held in mObj.Login.HELP with JavaScript
 * enabled and every cache layer cleared and disabled, so each visit fetches the page again. The
 * title bar's left panel closes the screen and its right panel opens mApp's telephone alert.
 */
package com.daltalia.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class Help extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		// The WebView is set up before the title bar, but neither step depends on the other.
		initWebView();
		initView();
	}
	
	private void initWebView(){
		WebView wv = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing links
		// to another app.
		wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setJavaScriptEnabled(true);
		wv.clearHistory();
		wv.clearFormData();
		// clearCache(true) also deletes files on disk, and LOAD_NO_CACHE keeps later loads from
		// rebuilding the cache.
		wv.clearCache(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.loadUrl(mObj.Login.HELP);
	}
	
	private void initView(){

        View panel = findViewById(R.id.titlebar_panel_left);
        panel.setOnClickListener(this);

        panel = findViewById(R.id.titlebar_panel_right);
        panel.setOnClickListener(this);
        
        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(R.string.info_menu_help);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_panel_left:
			finish();
			break;
		case R.id.titlebar_panel_right:
			mApp.showAlertTel(this);
			break;
		default:
			break;
		}
	}
}
