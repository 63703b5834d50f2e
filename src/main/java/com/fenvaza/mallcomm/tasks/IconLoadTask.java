/*
 * Loads icon bitmaps by URL through a file cache in the app's cache directory. Each icon is
 * downloaded only when its cached file is missing or empty. The task runs loadBitmap on a worker
 * thread and lets the callback see the bitmap there through preview. On the UI thread it then
 * passes the bitmap to IconLoader.saveBitmap and to onLoaded.
 */
package com.fenvaza.mallcomm.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.fenvaza.mallcomm.Helpers.IconLoader;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.n1.ConnectionFactory;
import com.fenvaza.mallcomm.MallcommApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class IconLoadTask extends AsyncTask<String, Void, Bitmap> {
    private IconCallback callback;
    private String url;

    /**
     * preview runs on the worker thread and its return value is ignored. onLoaded runs on the UI
     * thread and only for a non-null bitmap.
     */
    public static abstract class IconCallback {
        public abstract void onLoaded(Bitmap bitmap);

        public Bitmap preview(Bitmap bitmap) {
            return bitmap;
        }
    }

    public IconLoadTask(IconCallback callback) {
        this.callback = callback;
    }

    public static Bitmap loadBitmap(String url) {
        byte[] buf;
        int size = 1024;
        try {
            // The cache name is the whole URL with each slash turned into an underscore, so
            // a/b/c.png becomes a_b_c.png.
            String filename = url.replaceAll("/", "_");
            File icons_dir = iconsDir();
            icons_dir.mkdirs();
            File file = new File(icons_dir, filename);
            // If mkdirs could not create the directory, no download happens and the existence
            // check below returns null.
            if (!icons_dir.exists() || !file.exists() || file.length() <= 0) {
                if (icons_dir.exists()) {
                    URL url_icon = new URL(url);
                    Logger.debug("ICON", url_icon.toString());
                    InputStream is = ConnectionFactory.getInstance().openConnection(url_icon).getInputStream();
                    buf = new byte[size];
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        while (true) {
                            int read = is.read(buf);
                            // read returns -1 at the end of the stream, which ends the copy.
                            if (read <= 0) {
                                break;
                            }
                            fos.write(buf, 0, read);
                        }
                    } catch (Exception e) {
                        // A broken download leaves no partial icon, so the next load fetches it.
                        file.delete();
                        throw e;
                    } finally {
                        is.close();
                    }
                }
            }
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
            return null;
        }
    }

    public static File iconsDir() {
        return new File(MallcommApplication.getAppContext().getCacheDir(), "icons");
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        this.url = urls[0];
        Bitmap result = loadBitmap(this.url);
        if (!(result == null || this.callback == null)) {
            this.callback.preview(result);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A failed load calls no callback at all.
        if (result != null) {
            IconLoader.saveBitmap(this.url, result);
            if (this.callback != null) {
                this.callback.onLoaded(result);
            }
        }
    }
}
