/*
 * Builds request URLs from a fixed query prefix holding the procedure name and app code. Each
 * extra "key=value" argument is appended after it, with its value URL-encoded as UTF-8.
 */
package com.daltalia.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class SendManager {

	private static final String CHARSET_NAME = "UTF-8";
	private static SendManager instance;

	public static SendManager getInstance() {
		if (instance == null) {
			instance = new SendManager();
			instance.init();
		}
		return instance;
	}

	private void init() {
	}

	/**
	 * Returns null rather than throwing on a malformed URL, and TaskManager skips null URLs.
	 */
	public URL get(Procedure proc, String... datas) {
		URL url;
		String path = format(proc, datas);
		try {
			url = new URL(path);
		} catch (MalformedURLException e) {
			url = null;
		}
		return url;
	}

	private String format(Procedure proc, String[] datas) {
		String q = String.format("?proc=%s&appcode=%s", proc.name(), "YOUR_APP_CODE");
		String param = "";
		// Arguments keep their given order, so "id=a b" then "n=1" end the URL with "&id=a+b&n=1".
		for (String data : datas) {
			param += "&" + encode(data);
		}
		return "https://api.example:8060/" + q + param;
	}

	// URL-encodes the value of a "key=value" pair; anything else is passed through unchanged
	private String encode(String data) {
		// Splitting at the first = only, so "q=x=y" becomes "q=x%3Dy", and the key itself is never
		// encoded.
		String d[] = data.split("=", 2);
		try {
			if (d.length == 2) {
				data = d[0] + "=" + URLEncoder.encode(d[1], CHARSET_NAME);
			}
		} catch (UnsupportedEncodingException e) {
		}
		return data;
	}

}
