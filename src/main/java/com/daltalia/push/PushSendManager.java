/*
 * Builds the GET URL for push requests. Each "name=value" parameter has its value URL-encoded as
 * UTF-8 and is joined into a query string. The query is appended to the start page or to the
 * default base address.
 */
package com.daltalia.push;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class PushSendManager {

	public static final String HTTP_PUSH_DEFAULT_URL = "http://push.example:8181/";
	public static final String HTTP_PUSH_PUSHSTART_URL = "http://push.example:8181/pushstart.aspx";

	private static final String CHARSET_NAME = "UTF-8";
	
	private static PushSendManager instance;
	
	public static PushSendManager getInstance(){
		if(instance == null){
			instance = new PushSendManager();
			instance.init();
		}
		return instance;
	}

	private void init(){

	}
	
	/**
	 * Returns null when the built string is not a valid URL; PushTaskManager skips null URLs.
	 */
	public URL getPush(boolean bStart, String... params){
		String parse = formatPush(bStart,params);
		URL mURL = null;
		try {
			mURL = new URL(parse);
		} catch (MalformedURLException e) {
		}
		return mURL;
	}
	
	private String formatPush(boolean bStart, String[] params){
		String url = "";
		for(int i = 0; i < params.length; i++){
			String data = params[i];
			// E.g. ("lastid=5", "hpnum=a b") gives "?lastid=5&hpnum=a+b"; no parameters give the
			// bare address.
			if(i == 0) url += "?" + encode(data);
			else url += "&" + encode(data);
		}
		// bStart picks the start page; otherwise the query is appended directly to the base
		// address.
		return (bStart ? HTTP_PUSH_PUSHSTART_URL : HTTP_PUSH_DEFAULT_URL) + url;
	}

	private String encode(String param){
		// Limit 2 splits at the first '=' only, so a value containing '=' is encoded whole; a
		// parameter without '=' is appended unchanged.
		String[] datas = param.split("=", 2);
		if(datas.length ==2){
			try {
				param = datas[0]+"="+URLEncoder.encode(datas[1], CHARSET_NAME);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return param;
	}
}
