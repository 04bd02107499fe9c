/*
 * Runs an HTTP GET off the main thread and reads the whole body as UTF-8 text. It then posts that
 * text to the caller's Handler as a Message whose what is the procedure ordinal. A failed request
 * is retried after a one-second pause.
 */
package com.daltalia.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TaskManager extends AsyncTask<URL, Integer, String> {

	private static final int TIMEOUT_CONNECT = 4000;
	private static final int TIMEOUT_READ = 4000;
	private static final int RECONNECT_COUNT = 5;
	private static final int RECONNECT_SLEEP = 1000;
	private static final String CHARSET_NAME = "UTF-8";

	private Handler post;
	private Procedure proc;

	public TaskManager(Procedure proc, Handler post) {
		this.proc = proc;
		this.post = post;
	}

	@Override
	protected String doInBackground(URL... value) {
		String result = "";
		for (int i = 0;;) {
			HttpURLConnection http = null;
			try {
				// With several URLs, result keeps only the last body, and one failure restarts the
				// whole set. A null URL is skipped, leaving result empty.
				for (URL url : value) {
					if (url != null) {
						http = (HttpURLConnection) url.openConnection();
						http.setConnectTimeout(TIMEOUT_CONNECT);
						http.setReadTimeout(TIMEOUT_READ);
						http.connect();
						InputStream stream = http.getInputStream();
						InputStreamReader isr = new InputStreamReader(stream, CHARSET_NAME);
						BufferedReader br = new BufferedReader(isr);
						StringBuffer sb = new StringBuffer();
						// readLine drops line terminators, so the lines are joined with no
						// separator.
						for (String data = ""; (data = br.readLine()) != null; sb.append(data))
							;
						result = sb.toString();
						br.close();
						http.disconnect();
					}
				}
				break;
			} catch (Exception e) {
				if (http != null) {
					http.disconnect();
				}
				// wait and retry; give up with an empty response after RECONNECT_COUNT retries
				try {
					Thread.sleep(RECONNECT_SLEEP);
				} catch (InterruptedException e2) {
				}
				// Failures with i at 0 through 4 retry, allowing at most six attempts. The sixth
				// failure returns "" after its sleep.
				if (i++ < RECONNECT_COUNT) {
					continue;
				}
				return "";
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// An empty string from exhausted retries is still posted. Only a null result or a missing
		// Handler suppresses the message.
		if (result != null && post != null) {
			Message msg = new Message();
			msg.what = proc.ordinal();
			msg.obj = result;
			post.sendMessage(msg);
		}
	}
}
