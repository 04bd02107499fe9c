package com.daltalia.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads pictures from the network off the main thread and keeps them by URL.
 */
public class ImageManager {
	private static ImageManager instance;
	/**
	 * Keyed by URL. Only pictures that decoded are put here, and nothing is ever removed.
	 */
	private HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	/**
	 * Sets the picture on the view once it is loaded; an empty URL leaves the view as it is.
	 */
	public void download(final String url, final ImageView imageView) {
		if (url == null || url.length() == 0) return;
		Bitmap cached = mCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// A failed download or a null decode sets nothing and caches nothing, so the next call for
		// that URL tries again.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// onPostExecute runs on the main thread, so the view and the map are touched only
				// there.
				if (bitmap != null) {
					mCache.put(url, bitmap);
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
