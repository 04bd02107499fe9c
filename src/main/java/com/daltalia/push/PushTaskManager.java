package com.daltalia.push;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PushTaskManager extends AsyncTask<URL, Integer, String>{

	private static final String CHARSET_NAME = "UTF-8";

	// 재전송시 최대 전송 회수
	private static final int RECONNECT_COUNT = 5;

	// 재전송 텀
	private static final int RECONNECT_SLEEP = 1000;

	// 연결접속 지연시간
	private static final int TIMEOUT_CONNECT = 4* 1000;

	// 데이터 전송 지연시간
	private static final int TIMEOUT_READ = 4 * 1000;

	private boolean bStart;
	private Handler post;

	public PushTaskManager(boolean bStart, Handler post){
		this.bStart = bStart;
		this.post = post;
	}

	@Override
	protected String doInBackground(URL... urls) {
		String value = "";
		int connectCount = 0;
		// A success breaks out at once. After each failure connectCount++ < 5 is checked, which
		// allows up to 6 attempts 1 s apart, each with 4 s connect and 4 s read timeouts.
		do{
			HttpURLConnection http = null;
			try {
				for(URL url : urls){							// URL 여러개 순서대로 전송
					if(url != null){							// NULL 이 아닌 URL 만
						http = (HttpURLConnection) url.openConnection();
						http.setConnectTimeout(TIMEOUT_CONNECT);// Connect 접속지연 시간
						http.setReadTimeout(TIMEOUT_READ);		// Read 전송지연 시간
						http.connect();							// 접속

						InputStream is = http.getInputStream();
						InputStreamReader isr = new InputStreamReader(is, CHARSET_NAME);
						BufferedReader br = new BufferedReader(isr);
						StringBuffer sb = new StringBuffer();		
						while (true) {
							String line = br.readLine();			// Read Data
							if(line == null) break;					
							sb.append(line);
						}
						// With several URLs, only the last response is kept.
						value = sb.toString();						// toString 형식으로 담기
						br.close();
						http.disconnect();							// 접속 해제
					}
				}
				break;

			} catch (Exception e) {
				// 실패 시 빈 값으로 두고 1초 지연 후 재접속
				if (http != null) http.disconnect();
				// When every attempt fails the result is "", not null, so onPostExecute still
				// posts a message.
				value = "";
				try {Thread.sleep(RECONNECT_SLEEP);} catch (InterruptedException e1) {}
			}
		} while(connectCount++ < RECONNECT_COUNT);
		return value;
	}

	@Override
	protected void onPostExecute(String result) {
		if(result != null && post != null){
			Message msg = new Message();
			msg.obj = result;
			// The value 1 means a start request and 0 means a poll. These must match the cases in
			// PushManager's receiving handler.
			msg.what = bStart ? 1 : 0;
			post.sendMessage(msg);
		}
	}
}
