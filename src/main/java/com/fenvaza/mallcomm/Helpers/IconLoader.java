package com.fenvaza.mallcomm.Helpers;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.fenvaza.mallcomm.tasks.IconLoadTask;

/**
 * Loads category and action icons tinted into views. Icons are kept on disk by IconLoadTask (cache
 * folder "icons") and in memory here, by URL.
 */
public class IconLoader {
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public static void saveBitmap(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            memoryCache.put(url, bitmap);
        }
    }

    /**
     * Shows the icon of the URL in the view, tinted with the colour. A view reused for another URL
     * before the icon arrives keeps the later one.
     */
    public static void load(final String url, final ImageView view, final int tint) {
        if (url == null || view == null) {
            return;
        }
        view.setTag(url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            show(view, cached, tint);
            return;
        }
        new IconLoadTask(new IconLoadTask.IconCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (url.equals(view.getTag())) {
                    show(view, bitmap, tint);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private static void show(ImageView view, Bitmap bitmap, int tint) {
        view.setImageBitmap(bitmap);
        view.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
    }
}
