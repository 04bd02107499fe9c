/*
 * Downloads an APK from a fixed URL as soon as it is constructed, while a non-cancelable
 * percentage dialog is shown. It then starts the package installer on the saved file, or shows a
 * failure toast. DownloadTask does the work: the dialog opens before the download, progress comes
 * back as percentages, and the final byte count decides between install and failure. In both cases
 * the caller's Handler, if one was given, receives message 0 two seconds after the dialog closes.
 */
package com.daltalia.update;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.daltalia.activity.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {

	private static final String TAG = UpdateManager.class.getSimpleName();
	private static final String APK_URL = "https://www.update-server.example/284/DaltaLia.apk";
	// kept in the app's own files, readable by the installer but writable by no other app
	private static final String APK_NAME = "DaltaLia.apk";
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private Handler mHandler;
	
	public UpdateManager(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		initDialog();
		downloadApk();
	}
	
	private void initDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle(R.string.auto_update_title);
		mProgressDialog.setMessage(mContext.getString(R.string.auto_update_msg));
		mProgressDialog.setIcon(R.drawable.ic_file);
		mProgressDialog.setIndeterminate(false);
		// The maximum matches the percentages that doInBackground publishes.
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
	}
	
	private void downloadApk() {
		try {
			new DownloadTask().execute(new URL(APK_URL));
		} catch (MalformedURLException e) {
			// With a malformed URL the task never runs, so no dialog, install or handler message
			// follows.
			Log.e(TAG, "downloadApk : " + e.getMessage());
		}
	}
	
	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(mContext.getFileStreamPath(APK_NAME)), "application/vnd.android.package-archive");
		// Sending the package-archive view intent through a PendingIntent starts the installer
		// from the context given to the constructor.
		PendingIntent sender = PendingIntent.getActivity(mContext, 0, i, 0);
		try {
			sender.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "installApk : " + e.getMessage());
		}
	}
	
	private void failedApk() {
		Toast.makeText(mContext, R.string.auto_update_fail, Toast.LENGTH_LONG).show();
	}
	
	private class DownloadTask extends AsyncTask<URL, Integer, Integer> {

		
		@Override 
		public void onPreExecute() {
			mProgressDialog.show();
		}
		
		@Override
		public Integer doInBackground(URL... url) {
			int nTotalSize = 0;
			try {
				if (url.length == 0) {
					return 0;
				}
				HttpURLConnection con = (HttpURLConnection) url[0].openConnection();
				con.setDoOutput(false);
				con.connect();
				FileOutputStream fos = mContext.openFileOutput(APK_NAME, Context.MODE_WORLD_READABLE);
				InputStream is = con.getInputStream();
				nTotalSize = con.getContentLength();
				int nDownloadSize = 0;
				byte[] buf = new byte[8192];
				while (true) {
					int bufLen = is.read(buf);
					if (bufLen == -1) {
						break;
					}
					nDownloadSize += bufLen;
					// Progress is a percentage of the reported length; for example, 4096 of 8192
					// bytes gives 50. An unknown length (-1) shows 0 the whole time.
					publishProgress(nTotalSize > 0 ? nDownloadSize * 100 / nTotalSize : 0);
					fos.write(buf, 0, bufLen);
				}
				fos.close();
				// a length the server did not give is the size read; one cut short is a failure
				nTotalSize = nTotalSize < 0 || nDownloadSize == nTotalSize ? nDownloadSize : 0;
			} catch (Exception e){
				Log.e(TAG, "AutoUpdateTask : " + e.getMessage());
				return 0;
			}
			// A positive value means success. 0 covers an empty URL list, any exception, a short
			// download and an empty body.
			return nTotalSize;
		}
		
		@Override 
		public void onProgressUpdate(Integer... progress) {
			mProgressDialog.setProgress(progress[0]);
		}
		
		@Override
		public void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			if (result > 0) {
				installApk();
			} else {
				failedApk();
			}
			if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(0, 2000);
			}
		}
	}
}
