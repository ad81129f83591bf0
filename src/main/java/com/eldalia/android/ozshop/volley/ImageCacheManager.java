/*
 * A lazily created singleton whose init builds a Volley ImageLoader over an LruCache keyed by URL.
 * RequestManager.init must run first, because the loader takes its queue, and getImageLoader
 * returns null until init.
 */
package com.eldalia.android.ozshop.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Holds the image loader that the app's NetworkImageViews use, over an in-memory bitmap cache
 * whose size is counted in bytes.
 */
public class ImageCacheManager {

	public enum CacheType {DISK, MEMORY}

	private static ImageCacheManager instance;

	private ImageLoader imageLoader;

	public static synchronized ImageCacheManager getInstance() {
		if (instance == null)
			instance = new ImageCacheManager();
		return instance;
	}

	public void init(Context context, String uniqueName, int cacheSize,
			Bitmap.CompressFormat compressFormat, int quality, CacheType type) {
		// Sizing each entry by getByteCount makes cacheSize a byte budget. With 4194304 bytes, one
		// 1000 by 1000 ARGB_8888 bitmap of 4000000 bytes fits, and adding another evicts the least
		// recently used one.
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		imageLoader = new ImageLoader(RequestManager.getRequestQueue(), new ImageLoader.ImageCache() {
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
