// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's BitmapUtils: loads an image from a URL
// (kept in the disk cache folder) or a file on a background thread and shows it in a view on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images in views: a loading image at once, then the loaded bitmap, or the failure image.
 * Downloaded images are kept in the disk cache folder under the MD5 of their URL, and in memory.
 */
public class BitmapUtils {

	private static final int TIMEOUT_MS = 15 * 1000;

	private final Context context;
	private final File diskCacheDir;
	private final LruCache<String, Bitmap> memoryCache;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BitmapUtils");
			thread.setDaemon(true);
			return thread;
		}
	});
	/** The uri each view is waiting for; a view bound again meanwhile ignores the older load. */
	private final Map<View, String> pending = new WeakHashMap<View, String>();

	private int loadingImage;
	private int loadFailedImage;
	private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

	public BitmapUtils(Context context, String diskCachePath) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.diskCacheDir = diskCachePath == null ? context.getCacheDir() : new File(diskCachePath);
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getRowBytes() * value.getHeight());
			}
		};
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public BitmapUtils configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
		return this;
	}

	public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
		bitmapConfig = config;
		return this;
	}

	/**
	 * Shows the image at uri (http(s) URL, file:// URI or file path) in the container: an ImageView
	 * gets it as its image, another view as its background.
	 */
	public <T extends View> void display(final T container, final String uri) {
		if (container == null) {
			return;
		}
		if (uri == null || uri.trim().isEmpty()) {
			pending.remove(container);
			showResource(container, loadFailedImage);
			return;
		}
		Bitmap cached = memoryCache.get(uri);
		if (cached != null) {
			pending.remove(container);
			showBitmap(container, cached);
			return;
		}
		pending.put(container, uri);
		showResource(container, loadingImage);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							memoryCache.put(uri, bitmap);
						}
						if (!uri.equals(pending.get(container))) {
							return;
						}
						pending.remove(container);
						if (bitmap != null) {
							showBitmap(container, bitmap);
						} else {
							showResource(container, loadFailedImage);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String uri) {
		try {
			String lower = uri.toLowerCase();
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				// Downloaded files stay here until deleted: this stub never trims or expires the
				// folder, whereas xUtils keeps its bitmap disk cache in a size-bounded LRU cache.
				File cacheFile = new File(diskCacheDir, md5(uri));
				if (!cacheFile.isFile() || cacheFile.length() == 0) {
					fetch(uri, cacheFile);
				}
				return decode(cacheFile);
			}
			String path = lower.startsWith("file://") ? uri.substring("file://".length()) : uri;
			return decode(new File(path));
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Downloads the url into the cache file (through a temporary file, so a broken transfer leaves none). */
	private void fetch(String url, File cacheFile) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + url);
			}
			if (!diskCacheDir.exists()) {
				diskCacheDir.mkdirs();
			}
			File temp = new File(diskCacheDir, cacheFile.getName() + ".tmp");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!temp.renameTo(cacheFile)) {
				temp.delete();
				throw new IOException("cannot store " + cacheFile);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Decodes the file with the configured bitmap config, scaled down to fit the screen. Files are
	 * decoded one at a time: the host's native graphics can hang or abort when several threads start
	 * decoding at once.
	 */
	private Bitmap decode(File file) {
		synchronized (BitmapUtils.class) {
			return decodeScaled(file);
		}
	}

	private Bitmap decodeScaled(File file) {
		if (!file.isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int maxWidth = Math.max(1, metrics.widthPixels);
		int maxHeight = Math.max(1, metrics.heightPixels);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= maxWidth || options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = bitmapConfig;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	private void showBitmap(View container, Bitmap bitmap) {
		if (container instanceof ImageView) {
			((ImageView) container).setImageBitmap(bitmap);
		} else {
			container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
		}
	}

	private void showResource(View container, int resId) {
		if (resId == 0) {
			return;
		}
		if (container instanceof ImageView) {
			((ImageView) container).setImageResource(resId);
		} else {
			container.setBackgroundResource(resId);
		}
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(text.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			return String.valueOf(text.hashCode());
		}
	}
}
