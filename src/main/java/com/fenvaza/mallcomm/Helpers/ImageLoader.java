/*
 * Loads remote, file and resource images into ImageViews through one lazily built Picasso
 * instance. Its downloader is an OkHttp client from ConnectionFactory with a 50 MiB disk cache
 * added. load picks the source and wraps Picasso's request in an ImageRequest, and the caller
 * chains placeholder and fallback and ends with into. When a load fails, into retries once with
 * the fallback URL through the same shared loader before it reports the error to the caller's
 * callback.
 */
package com.fenvaza.mallcomm.Helpers;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.fenvaza.mallcomm.Helpers.n1.ConnectionFactory;
import com.fenvaza.mallcomm.MallcommApplication;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import okhttp3.Cache;

/**
 * Loads images into views with Picasso, over the app's HTTP client (its TLS setup) and a disk
 * cache in the cache folder "picasso-cache".
 */
public class ImageLoader {
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, the size limit given to the OkHttp Cache.
     */
    private static final long DISK_CACHE_BYTES = 50L * 1024 * 1024;

    private static ImageLoader instance;

    private final Picasso picasso;

    /**
     * Needs the application context to exist, since both the cache folder and Picasso come from
     * it; getInstance defers this until the first call.
     */
    private ImageLoader() {
        File cacheDir = new File(MallcommApplication.getAppContext().getCacheDir(), "picasso-cache");
        picasso = new Picasso.Builder(MallcommApplication.getAppContext())
                .downloader(new OkHttp3Downloader(ConnectionFactory.getInstance().buildClientBuilder()
                        .cache(new Cache(cacheDir, DISK_CACHE_BYTES))
                        .build()))
                .build();
    }

    /**
     * Synchronized so that two threads calling at once still build only one Picasso and one cache
     * on the folder.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** A URL, or a local file path (one starting with "/"); an empty one shows the placeholder. */
    public ImageRequest load(String urlOrPath) {
        // A path such as "/data/x.jpg" goes to the File overload instead of being parsed as a URI;
        // null skips this branch.
        if (urlOrPath != null && urlOrPath.startsWith("/")) {
            return load(new File(urlOrPath));
        }
        return new ImageRequest(picasso.load(urlOrPath == null || urlOrPath.isEmpty() ? null : urlOrPath));
    }

    public ImageRequest load(File file) {
        return new ImageRequest(picasso.load(file));
    }

    public ImageRequest loadResource(int resourceId) {
        return new ImageRequest(picasso.load(resourceId));
    }

    /** One image request: a placeholder, a URL to fall back on, and the view to load into. */
    public static class ImageRequest {
        private final RequestCreator creator;
        /**
         * Null until fallback is set, and read only when the load fails.
         */
        private String fallbackUrl;

        ImageRequest(RequestCreator creator) {
            this.creator = creator;
        }

        public ImageRequest placeholder(int resourceId) {
            creator.placeholder(resourceId);
            return this;
        }

        public ImageRequest placeholder(Drawable drawable) {
            creator.placeholder(drawable);
            return this;
        }

        /** When the image fails to load, this URL is loaded into the view instead. */
        public ImageRequest fallback(String url) {
            fallbackUrl = url;
            return this;
        }

        public void into(ImageView view) {
            into(view, null);
        }

        /**
         * The wrapper callback is registered even when callback is null, because the fallback
         * retry needs to hear of the error.
         */
        public void into(final ImageView view, final Callback callback) {
            creator.into(view, new Callback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // The retry is a fresh request with no placeholder and no fallback of its own,
                    // so a failing fallback ends in callback.onError instead of another retry.
                    if (fallbackUrl != null && fallbackUrl.length() > 0) {
                        getInstance().load(fallbackUrl).into(view, callback);
                    } else if (callback != null) {
                        callback.onError(e);
                    }
                }
            });
        }
    }
}
