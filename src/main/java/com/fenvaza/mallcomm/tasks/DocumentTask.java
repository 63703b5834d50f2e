package com.fenvaza.mallcomm.tasks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.DataBaseWithORM.Document;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.CacheDirs;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.n1.ConnectionFactory;
import com.fenvaza.mallcomm.ItemActivity.StreamItem;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.oneview.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Background task for downloading a document/file from the server and
 * opening it in another application (such as a native PDF viewer)
 */
public class DocumentTask extends AsyncTask<Void, Void, File> {

    /**
     * The action only matters for PDFs. Other files are always passed to the callback or shown in
     * a WebView.
     */
    public static enum DocumentAction { ShareDocument, OpenDocument }

    DocumentAction action;
    BaseActivity activity;
    String url;
    /**
     * streamId stays 0 for tasks built from a URL. doInBackground refuses to run when neither id
     * is positive.
     */
    int streamId = 0;
    int categoryId = 0;
    DocumentCallback callback = null;

    // how should we get the file, should we show the file?
    public abstract static class DocumentCallback {

        boolean showDialog = false;

        public DocumentCallback(boolean showDialog) {
            this.showDialog = showDialog;
        }

        /**
         * Called for PDFs with a FileProvider content Uri. onPostExecute passes the MIME type
         * "application/pdf" as the second argument.
         */
        public abstract void onUriReady(Uri uri,String mimeType);
        public abstract void onPathReady(String path);
    };

    // used for downloading a document from a stream_id
    public DocumentTask(BaseActivity activity, StreamItem item, DocumentAction action) {

        // IMPORTANT - ensure that we have the latest URL information instead of
        // using a cached value from the database (below)
        item.getStream().refresh();

        this.activity = activity;
        // If the item has no stream scl, the category falls back to 0. (categoryId, streamId) is
        // the key for the cached Document record.
        streamId = item.getStream().getId();
        categoryId = item.getStreamScl() != null ? item.getStreamScl().getCategoryid() : 0;
        url = item.getStream().getFile();
        this.action = action;
    }

    // used for downloading a Media URL
    public DocumentTask(BaseActivity activity, String url, int categoryId, DocumentAction action) {

        // streamId keeps its default of 0 here, so categoryId must be positive or doInBackground
        // stops at once.
        this.activity = activity;
        this.categoryId = categoryId;
        this.url = url;
        this.action = action;
    }

    // using the filename from the url
    private static String extractFileName(String callbackUrl) {
        try {

            // For example, "a/b/report.pdf?v=2" becomes "report.pdf". A name with no '/' is
            // returned whole, because lastIndexOf gives -1. A null URL throws, is caught, and
            // returns null.
            String filename = callbackUrl;
            Logger.debug("GetMyFileTask.GetFilename", filename);

            if (filename.contains("?")) {
                filename = filename.substring(0,filename.indexOf('?'));
                Logger.debug("GetMyFileTask.GetFilename", filename);
            }
            int i = filename.lastIndexOf('/');
            return filename.substring(i+1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Logger.debug("GetMyFileTask.GetFilename", "Error");
        }
        return null;
    }

    // does the given object have a valid File URL we can use to download from?
    // if it does not have a valid URL, then display a message indicating it has no file
    // associated with it
    public static boolean hasFileUrl(Context context, String url) {

        // Null and empty both count as having no file. The toast is best-effort, so a null context
        // still returns false.
        if (url == null || url.length() == 0) {
            try {
                if (context != null) {
                    Toast toast = Toast.makeText(context, context.getString(R.string.no_file_to_download), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
        return true;
    }

    // remove all of the downloaded Documents from the cache
    public static void clearCache() {
        File documentsDir = new File(MallcommApplication.getAppContext().getCacheDir(),"documents");
        File[] files = documentsDir.listFiles();
        if (files != null) {
            for (File f : files) {
                // File.delete removes only files and empty directories, so a subfolder (each
                // document sits in one per id) is emptied first.
                new CacheDirs.DirCleaner().deleteRecursively(f);
                f.delete();
            }
        }
    }

    // download file and save to app's cache directory
    private void downloadFile(String strUrl, File file) throws IOException {

        InputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            Logger.debug("GetMyFileTask", "downloading: " + strUrl);

            // open the connection and read the inputStream
            URL url = new URL(strUrl);
            // Any exception from opening or reading propagates to the caller after the streams are
            // closed in finally.
            inStream = ConnectionFactory.getInstance().openConnection(url).getInputStream();

            // open an outputStream for writing the file and store it in the defined
            // directory with the given name
            outStream = new FileOutputStream(file);

            byte[] data = new byte[1024];
            int counter;
            // read returns -1 at end of stream. With a non-empty buffer it never returns 0, so ">
            // 0" stops only at EOF.
            while ((counter = inStream.read(data)) > 0 ) {

                // writing data to file
                outStream.write(data, 0, counter);
            }

            // flushing output
            outStream.flush();
        } finally {
            // Each close failure is logged and swallowed, so one failure neither skips the other
            // close nor replaces the exception from the try block.
            if (inStream != null) try{inStream.close();}catch(Exception ex){ ex.printStackTrace();}
            if (outStream != null) try{outStream.close();}catch(Exception ex){ ex.printStackTrace();}
        }
    }

    // used for a traditional download (stream_id)
    public static void openDocument(BaseActivity activity, StreamItem item) {
        DocumentTask task = new DocumentTask(activity, item, DocumentAction.OpenDocument);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // used for a traditional download (stream_id)
    public static void openDocumentWithCallback(BaseActivity activity, StreamItem item, DocumentCallback callback) {
        DocumentTask task = new DocumentTask(activity, item, DocumentAction.OpenDocument);
        task.setCallback(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // used for a media download (url)
    public static void openDocumentByUrl(BaseActivity activity, String url, int categoryId) {
        DocumentTask task = new DocumentTask(activity, url, categoryId, DocumentAction.OpenDocument);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // used for a media download (url)
    public static void openDocumentByUrlWithCallback(BaseActivity activity, String url, int categoryId, DocumentCallback callback) {
        DocumentTask task = new DocumentTask(activity, url, categoryId, DocumentAction.OpenDocument);
        task.setCallback(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void shareDocument(BaseActivity activity, StreamItem item) {

        DocumentTask task = new DocumentTask(activity, item, DocumentAction.ShareDocument);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void shareDocumentByUrl(BaseActivity activity, String url, int categoryId) {

        DocumentTask task = new DocumentTask(activity, url, categoryId, DocumentAction.ShareDocument);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resolves fileName under cache/documents and creates its parent folders. Throws
     * IllegalArgumentException if the resolved path leaves that folder, for example through "../".
     */
    public static File getDocumentFile(Context context, String fileName) {
        File documentsDir = new File(context.getCacheDir(),"documents");
        File result = new File(documentsDir, fileName);
        if (!isWithinDirectory(documentsDir, result)) {
            throw new IllegalArgumentException("Document path outside documents directory: " + fileName);
        }

        result.getParentFile().mkdirs();
        Logger.debug("GetMyFileTask","getFile() " + result.toString());

        return result;
    }

    // returns true if the given file resolves to a location inside the base directory
    private static boolean isWithinDirectory(File base, File file) {
        try {
            // Canonical paths resolve ".." and symlinks before comparing. The trailing separator
            // stops a sibling such as "documents2" from passing, and also rejects the base folder
            // itself. An IOException counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    // returns true if the file type is one we expect to save locally and so only download once
    public static boolean isSupportedFile(String fileName) {

        boolean result = false;

        // The extension match ignores case; a null name returns false.
        if (fileName != null) {
            String lowerCase = fileName.toLowerCase();
            result = lowerCase.endsWith(".pdf") || lowerCase.endsWith(".png") ||
                    lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg");
        }

        return result;
    }

    // is this an image file? Images would be eligible for saving to gallery
    public static boolean isImageMedia(String url) {

        boolean result = false;

        if (url != null) {
            String lowerCase = url.toLowerCase();
            // "/media?" is matched case-sensitively on the raw URL, while the mt= type is matched
            // on the lowercased copy.
            result = (url.contains("/media?") && (lowerCase.contains("mt=png") ||
                          lowerCase.contains("mt=jpg") || lowerCase.contains("mt=jpeg")));
        }
        return result;
    }


    // returns true if the file type is one we expect to save locally and so only download once
    // other types are address directly via url
    public static boolean isSupportedMedia(String mediaUrl) {

        boolean result = false;

        if (mediaUrl != null) {
            String lowerCase = mediaUrl.toLowerCase();
            result = (mediaUrl.contains("/media?") && (lowerCase.contains("mt=pdf") || lowerCase.contains("mt=png") ||
                                                       lowerCase.contains("mt=jpg") || lowerCase.contains("mt=jpeg")));
        }

        return result;
    }

    // returns true if the url points to a PDF (a pdf media url, or a ".pdf" url that is not a pdf viewer)
    public static boolean isPdfUrl(String mediaUrl) {
        boolean result = false;

        if (mediaUrl != null) {
            String lowerCase = mediaUrl.toLowerCase();
            // && binds tighter than ||, so this reads (media URL with "mt=pdf", case-sensitive) or
            // (".pdf" anywhere and no "pdfviewer", case-insensitive).
            result = (mediaUrl.contains("/media?") && mediaUrl.contains("mt=pdf") || (lowerCase.contains(".pdf") && !lowerCase.contains("pdfviewer")));
        }
        return result;
    }

    @Override
    protected File doInBackground(Void... voids) {

        Logger.debug("GetMyFileTask", "start");
        // The cancel flag is checked between each slow step, so cancelling the dialog stops the
        // work early.
        if (isCancelled()) return null;
        // With no positive id there is no cache key. Returning null makes onPostExecute show the
        // failure toast or call onPathReady(null).
        if (categoryId <= 0 && streamId <= 0) {
            MallcommApplication.reportException(new Exception("GetMyFileTask called with no category or stream id"));
            return null;
        }

        // go through any expired documents we have and clear them
        List<Document> documents = Document.findExpired();
        if (documents != null) {
            for(Document document : documents) {
                try {
                    // Each expired record is handled on its own. If anything throws before
                    // delete, the record is kept and tried again on a later run.
                    File expiredFile = fileFor(document.getCachePath());

                    // remove the file, then delete the record
                    Logger.debug("GetMyFileTask", expiredFile.delete() + " deleting " + expiredFile.toString());

                    // we remove the parent folder for the given id (if empty)
                    File parentDir = expiredFile.getParentFile();
                    // list() returns null when parentDir is not a directory. The resulting
                    // exception is caught below and the record is kept.
                    if (parentDir.list().length == 0) {
                        Logger.debug("GetMyFileTask", parentDir.delete() + " deleting " + parentDir.toString());
                    }
                    document.delete();
                } catch (Exception e) {
                    MallcommApplication.reportException(e); // but otherwise ignore
                }
            }
        }
        if (isCancelled()) return null;

        // now look to see if we have this document recorded already
        Document document = Document.findByStreamAndCategory(categoryId, streamId);
        if (isCancelled()) return null;

        // using the url we either download (stream_id) or we decode the "results"
        // from the "url" (media_url), in both cases we extract the filename and the url,
        // if either of these have changed, we will need to download the latest copy
        String useResultUrl = url;
        String useResultFile = null;

        // media files have to be decoded using the json encoded format - &display=json
        if (useResultUrl.contains("/media?")) {
            // "/media?" guarantees an existing query string, so "&" can be appended.
            useResultUrl = useResultUrl + "&display=json";
            try  {

                // fetch the json description of the media file
                JSONObject results = JsonHelper.fetchJsonNoRedirect(useResultUrl);
                // Without "results", useResultFile stays null and nothing is cached or returned.
                if (results.has("results")) {

                    results = results.getJSONObject("results");
                    useResultFile = results.getString("filename");
                    useResultUrl = results.getString("url");
                }
            } catch (Exception ex) {

                // if any error, just try and use what we already have stored
                if (document != null) {
                    // This falls back only to the stored file name; useResultUrl keeps the
                    // "&display=json" URL.
                    useResultFile = document.getFileName();
                }
            }
        }
        else {
            // otherwise get the filename from the url
            useResultFile = extractFileName(useResultUrl);
        }

        if (isCancelled()) return null;

        try {
            // only save files that are of a specific type
            if (useResultFile != null && isSupportedFile(useResultFile)) {

                // when true the file has to be downloaded again
                boolean downloadFile = false;

                // if we have a document defined with the given URL & FileName
                if (document != null) {
                    // An existing record is downloaded again only when the file name or URL
                    // differs from what is stored.
                    downloadFile = document.differsFrom(useResultFile, useResultUrl);
                }
                else {

                    // store a new Document with the required Url & Filename
                    document = new Document(useResultFile, useResultUrl, categoryId, streamId);
                    // The record is saved first so it has an id for the folder name. For example,
                    // with id 42 and "a.pdf" the path is <lowercased dir>/42/a.pdf. The path is
                    // persisted by the save at the end.
                    document.save();

                    // also record the current path to the cached file
                    // we also record the parent directory so we can easily delete the whole folder
                    File memory = AppEnvironment.getInstance().getDirectory();
                    String path = memory.toString().toLowerCase() + File.separatorChar + document.getIdAsString();
                    document.setCachePath(path + File.separatorChar + useResultFile);
                    downloadFile = true;
                }

                // now we determine the File instance for the given filename
                File file = fileFor(document.getCachePath());
                Logger.debug("GetMyFileTask","file: " + file.toString());

                // files smaller than 3000 bytes are downloaded again
                if (downloadFile || file.length() < 3000) {

                    try {
                        // download the required file, might not exist on the server
                        downloadFile(url, file);
                        // File info and the modified mark change only after a download completes.
                        document.setFileInfo(useResultFile, useResultUrl);
                        document.markModified();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        // A failed or broken download is not shown as the document: the partial or
                        // stale file goes, and the failure is reported.
                        file.delete();
                        return null;
                    }
                }
                // Access is recorded whether the file came from the cache or was just downloaded.
                document.markAccessed();
                document.save();
                return file;
            }
        }
        catch (Exception e) {
            MallcommApplication.reportException(e);
        }
        return null;
    }

    /**
     * Return the file in the documents cache directory for the given cache path.
     */
    public File fileFor(String cachePath) {
        // The activity is used as the Context, so paths resolve under this app's cache directory.
        return getDocumentFile(activity, cachePath);
    }

    @Override
    protected void onPreExecute() {

        // display a cancelable progress dialog if there is no callback, or the callback asks for it
        if (callback == null || callback.showDialog) {
            activity.showFetchingDialogWithListener(activity.getString(R.string.downloading), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DocumentTask.this.cancel(false);
                }
            });
        }
    }

    @Override
    protected void onPostExecute(File file) {

        Logger.debug("GetMyFileTask","onPostExecute");
        // The dialog is dismissed before the cancel check, so every path below leaves it closed.
        activity.dismissProgressDialog();
        if (isCancelled()) return;

        if (file != null && file.exists()) {
            Logger.debug("GetMyFileTask", "File: " + file.toString());

            // try and determine the file type
            if (file.getName().toLowerCase().endsWith(".pdf")) {

                try {
                    // Create a URI from the file and fire an intent to view the document
                    Uri uri = FileProvider.getUriForFile(activity, "com.fenvaza.mallcomm.oneview.provider", file);

                    Logger.debug("GetMyFileTask4", Uri.fromFile(file).getPath());

                    // If we have a callback listener available, let it handle the Uri and return
                    if (callback != null) {
                        callback.onUriReady(uri, "application/pdf");
                        return;
                    }

                    if (action == DocumentAction.ShareDocument) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("application/pdf");
                        // The read grant lets the receiving app open a content Uri that points
                        // into this app's cache.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        activity.startActivity(Intent.createChooser(shareIntent, "Share"));
                    } else if (action == DocumentAction.OpenDocument) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/pdf");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // FLAG_ACTIVITY_NEW_DOCUMENT exists from API 21. setFlags replaces all
                            // flags, so the read grant has to be added after it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        }
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    Logger.debug("GetMyFileTask4", "activity not found");
                    Toast.makeText(activity, activity.getString(R.string.unable_to_open_pdf), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String strFile = "file://" + file.toString();

                // if a callback is present then use its method for handling the file path format
                if (callback != null) {
                    callback.onPathReady(strFile);
                    return;
                } else {
                    Logger.debug("GetMyFileTask", "empty callback");

                    // if we don't need to share/send the file anywhere, then just display it
                    // in a WebView
                    openWebView(strFile);
                }
            }
        }
        else {
            // no file, display an error message
            if (callback != null) {
                // With a callback, failure is reported as a null path instead of a toast.
                callback.onPathReady(null);
            }
            else {
                Toast toast = Toast.makeText(activity, activity.getString(R.string.failed_to_download), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    // display the Document in the WebView
    public void openWebView(String fileName) {
        Logger.debug("GetMyFileTask","openWebView: " + fileName);
        WebViewActivity.startWithUrl(activity, fileName);
    }

    // set the callback to receive the local file
    public DocumentTask setCallback(DocumentCallback callback) {

        this.callback = callback;
        return this;
    }
}
