package ru.melvizo.photofax.system;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.List;

/**
 * Class provides convenient access to {@link ImageLoader}.
 * This contains the simplest configuration with default settings.
 *
 */
public class ImageLoaderHolder {
	private ImageLoader imageLoader;
	private ImageLoadingListener loadingListener;
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile ImageLoaderHolder instance;

	private ImageLoaderHolder(Context context) {

        DisplayImageOptions.Builder displayOptions = new DisplayImageOptions.Builder();
        // Resetting the view clears an old image from a reused ImageView. An empty URI or a failed
        // load shows plain white.
        displayOptions.resetViewBeforeLoading(true).cacheInMemory(true)
                .showImageForEmptyUri(android.R.color.white)
                .showImageOnFail(android.R.color.white);

        ImageLoaderConfiguration.Builder configuration = new ImageLoaderConfiguration.Builder(context);
        configuration
                .defaultDisplayImageOptions(displayOptions.build())
                .memoryCacheSizePercentage(25);

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration.build());
	}

	/**
	 * The context matters only on the first call. Later calls return the existing holder and
	 * ignore their argument.
	 */
	public static ImageLoaderHolder getInstance(Context context) {
		if (instance == null) {
			synchronized (ImageLoaderHolder.class) {
				if (instance == null) {
					instance = new ImageLoaderHolder(context);
				}
			}
		}
		return instance;
	}

    public void displayImage(String url, ImageView view) {
        imageLoader.displayImage("file://" + url, view, loadingListener);
    }

    public void clearCache(String path) {

        String uri = "file://" + path;

        List<String> keys = MemoryCacheUtil.findCacheKeysForImageUri(path, imageLoader.getMemoryCache());
        if (keys != null) {
            for (String key : keys) {
                MemoryCacheUtil.removeFromCache(key, imageLoader.getMemoryCache());
                DiscCacheUtil.removeFromCache(key, imageLoader.getDiscCache());
            }
        }

        keys = MemoryCacheUtil.findCacheKeysForImageUri(uri, imageLoader.getMemoryCache());
        if (keys != null) {
            for (String key : keys) {
                MemoryCacheUtil.removeFromCache(key, imageLoader.getMemoryCache());
                DiscCacheUtil.removeFromCache(key, imageLoader.getDiscCache());
            }
        }
    }
}
