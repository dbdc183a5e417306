package com.valtevo.me.client_modules.android.social_location.ils.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.valtevo.me.client_modules.android.tools.AqLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image Loader class for asynchron loading, caching and displaying images from
 * Urls in ImageViews. Images are loaded using AsyncTasks
 */
public class PictureLoader implements IPictureLoader {

	/**
	 * Entries are keyed by URL alone and hold the modified bitmap. A URL loaded with different
	 * modifiers therefore shares one entry, and a cache hit returns it unmodified again.
	 */
	private IPictureCache bitmapCache;
	private Bitmap loadingImage;

	/**
	 * Constructor to create a new ImageLoader instance with no
	 * placeholder bitmap.
	 */
	public PictureLoader(IPictureCache cacheImpl) {
		this(cacheImpl, null);
	}

	/**
	 * Constructor to create a new ImageLoader instance with a placeholder bitmap
	 * 
	 * @param cacheImpl
	 *            Cache implementation, e.g. with caches to memory or disk
	 * @param loadingImage
	 *            Bitmap to display while the actual image is loaded
	 */
	public PictureLoader(IPictureCache cacheImpl, Bitmap loadingImage ) {
		// http.keepAlive is a process-wide system property, so it also affects every other
		// connection in the app.
		disableConnectionReuseIfNecessary();
		this.bitmapCache = cacheImpl;
		this.loadingImage = loadingImage;
	}

	@Override
	public void loadImage(String url, ImageView image) {
		// setImageBitmap replaces any DownloadedDrawable on the view. An older task still running
		// for this view then sees itself stale and does not bind.
		if (bitmapCache.isCached(url)) {
			AqLog.d(PictureLoader.this, "Cache hit for: " + url);
			Bitmap cache = bitmapCache.get(url);
			image.setImageBitmap(cache);
		} else {

			ImageDownloadTask imageDownloadTask = new ImageDownloadTask(image);
			// The placeholder carries the task reference that onPostExecute uses to check
			// ownership. loadingImage is null when the one-argument constructor was used.
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
					imageDownloadTask, loadingImage);
			image.setImageDrawable(downloadedDrawable);
			// The drawable must be set before execute, so the view already points at this task
			// when the task finishes.
			imageDownloadTask.execute(url);
		}
	}
	
	@Override
	public void loadImage(String url, ImageView image, IPictureModifier modifier) {
		
		if ( bitmapCache.isCached(url)) {
			AqLog.d(PictureLoader.this, "Cache hit for: " + url);
			Bitmap cache = bitmapCache.get(url);
			image.setImageBitmap(cache);
		} else {
			ImageDownloadTask imageDownloadTask = new ImageDownloadTask(image, modifier);
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(imageDownloadTask, loadingImage);
			image.setImageDrawable(downloadedDrawable);
			imageDownloadTask.execute(url);
			
		}
	}

	/**
	 * Cancels a pending task, unless it already loads the same url
	 * @return false, if the same url is already being downloaded to this
	 *         location, otherwise true
	 */
	private static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		ImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded to the same location.
				return false;
			}
		}
		return true;
	}

	/**
	 * Extract async task from an ImageView
	 * 
	 * @param imageView
	 *            to get the async task from
	 * @return The async worker from the ImageView's drawable property
	 */
	private static ImageDownloadTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	private void disableConnectionReuseIfNecessary() {
		// Disable HTTP keep-alive below API level 8
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

		private String url;
		/**
		 * A weak reference lets a pending download not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> targetIV;
		private IPictureModifier modifier;
		
		private ImageDownloadTask ( ImageView target ) {
			this( target, null);
		}
		
		public ImageDownloadTask( ImageView target, IPictureModifier modifier) {
			targetIV = new WeakReference<ImageView>(target);
			this.modifier = modifier;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;

			if (params != null && params.length >= 1) {
				// Stored on the worker thread, url becomes the cache key in onPostExecute.
				url = params[0];
				bitmap = loadImage(params[0]);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			if (targetIV != null) {
				ImageView iv = targetIV.get();
				if (iv != null) {
					ImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(iv);

					// Binds only if the view's drawable still points at this task. A reused view,
					// or one given a cached bitmap meanwhile, ignores the result. A null bitmap is
					// neither cached nor shown, so the placeholder stays.
					if (this == bitmapDownloaderTask && b != null) {
						bitmapCache.put(url, b);
						iv.setImageBitmap(b);
					}
				}
			}
		}

		private Bitmap loadImage(String loc) {
			InputStream in = null;
			Bitmap modifiedBitmap = null;
			HttpURLConnection con = null;
			try {
				URL url = new URL(loc);
				con = (HttpURLConnection) url.openConnection();
				// The read timeout is 10 s and the connect timeout 15 s.
				con.setReadTimeout(10000);
				con.setConnectTimeout(15000);
				con.setRequestMethod("GET");
				con.setUseCaches(true);
				con.connect();

				// The status is only logged, and the body is decoded regardless. decodeStream
				// yields null for content that is not an image.
				int responseCode = con.getResponseCode();

				AqLog.d(PictureLoader.this, "Resp. Code " + responseCode
						+ " for URL: " + loc);

				try {
					in = new BufferedInputStream(con.getInputStream());
					Bitmap rawBitmap = BitmapFactory.decodeStream(in);
					if ( modifier != null ) {
						rawBitmap = modifier.applyModifications(rawBitmap);
					}
					modifiedBitmap = rawBitmap;

				} finally {
					if (in != null) {
						// The stream is closed before the outer finally disconnects the
						// connection.
						in.close();
						in = null;
					}
				}

			} catch (IOException e) {
				modifiedBitmap = null;
				AqLog.i(PictureLoader.this, "Can't load image from url: " + loc + ", reason: " + e.getMessage());
			} finally {
				if (null != con) {
					con.disconnect();
				}
			}

			return modifiedBitmap;
		}
	}

	/**
	 * A fake Drawable that will be attached to the imageView while the download
	 * is in progress.
	 * 
	 * <p>
	 * Contains a reference to the actual download task, so that a download task
	 * can be stopped if a new binding is required, and makes sure that only the
	 * last started download process can bind its result, independently of the
	 * download finish order.
	 * </p>
	 */
	private class DownloadedDrawable extends BitmapDrawable {
		/**
		 * A weak reference means the drawable does not keep the task alive. Once the task is
		 * collected, the view reports no pending download.
		 */
		private final WeakReference<ImageDownloadTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(ImageDownloadTask bitmapDownloaderTask,
				Bitmap defaultImage) {
			super(defaultImage);
			bitmapDownloaderTaskReference = new WeakReference<ImageDownloadTask>(
					bitmapDownloaderTask);
		}

		public ImageDownloadTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

}
