/*
 * Shows the price page. A WebView loads the address in mObj.Login.PRICE with JavaScript enabled
 * and every cache cleared, so each visit fetches the page from the server. The title bar's left
 * panel closes the screen and the right panel hands off to mApp.showAlertTel.
 */
package com.daltalia.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class Price extends BaseActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price);
		
		initWebView();
		initView();
	}
	
	// --------------------------------------------------------------------------------------------------
	// Initialize Functions
	// --------------------------------------------------------------------------------------------------
	private void initWebView()
	{
		WebView wv = (WebView) findViewById(R.id.webView);
		// Without a WebViewClient, links on the page would open in an external browser instead of
		// staying in this view.
		wv.setWebViewClient(new WebViewClient());
		
		wv.getSettings().setJavaScriptEnabled(true);
		// History, form data and cached files are wiped and LOAD_NO_CACHE is set before loading,
		// so no stored copy of the price page is ever shown.
		wv.clearHistory();
		wv.clearFormData();
		wv.clearCache(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		wv.loadUrl(mObj.Login.PRICE);
	}
	
	private void initView()
	{
		findViewById(R.id.titlebar_panel_left).setOnClickListener(this);
		findViewById(R.id.titlebar_panel_right).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.info_menu_price);
	}
	
	// --------------------------------------------------------------------------------------------------
	// Common Functions
	// --------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.titlebar_panel_left:
				// Closing simply returns to the screen that opened this one.
				finish();
				break;
			case R.id.titlebar_panel_right:
				mApp.showAlertTel(this);
				break;
		}
	}
}
