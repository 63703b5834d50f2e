/*
 * Turns content shared into the app into a query string of base64 data URIs, limited by the
 * category's quick-share settings. buildAttachmentQuery resolves each URI's MIME type with
 * getMimeType and checks it against the config's accepted types and per-kind limits. It converts
 * accepted sources with toDataUri, URL-encodes them and joins them as attachment_0, attachment_1
 * and so on. The work runs inside a ResultTask whose ApiResult carries the query as its data.
 */
package com.fenvaza.mallcomm.share;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.fenvaza.mallcomm.Helpers.DisplayUtils;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.model.QuickShareConfig;
import com.fenvaza.mallcomm.model.QuickShareConfig.MimeKind;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.result.ResultCode;
import com.fenvaza.mallcomm.result.ResultTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class AttachmentEncoder {
    /**
     * Holds one accepted source together with its data URI, already URL-encoded for the query.
     */
    static class Attachment {
        private Uri uri;
        private String encoded;
        public Attachment(Uri uri, String mimeType, String encoded) {
            this.uri = uri;
            this.encoded = encoded;
        }
        public String getEncoded() { return encoded; }
    }


    /**
     * Returns null when any step throws, after reporting the exception, or when image compression
     * yields no bytes.
     */
    private static String toDataUri(Context context, Uri uri, String mimeType, int maxDimension) {
        byte[] bytes = null;
        try {
            MimeKind kind = MimeKind.fromMimeType(mimeType);
            switch (kind) {
                case Image:
                    // Only MIME types containing png keep PNG; other images are recompressed as
                    // JPEG at quality 90 with maxDimension passed along, while the data URI header
                    // still carries the original MIME type.
                    Bitmap.CompressFormat format = mimeType.contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                    bytes = DisplayUtils.compressImage(context, uri, maxDimension, format, 90);
                    break;
                default:
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    InputStream is = context.getContentResolver().openInputStream(uri);
                    // A missing stream yields an empty payload
                    if (is != null) {
                        try {
                            byte[] chunk = new byte[1024];
                            int read;
                            while ((read = is.read(chunk)) != -1) {
                                buffer.write(chunk, 0, read);
                            }
                        } catch (Throwable e) {
                            // Closes the stream before rethrowing so a read failure does not leave
                            // it open; the outer catch then reports the error and null is
                            // returned.
                            try { is.close(); } catch (Throwable uncaught) { }
                            throw e;
                        }
                        is.close();
                    }
                    bytes = buffer.toByteArray();
                    break;
            }
            if (bytes != null) {
                return "data:" + mimeType + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        }
        catch (Exception ex) { MallcommApplication.reportException(ex); }
        return null;
    }

    /**
     * Content URIs ask the ContentResolver; any other scheme is mapped from the file extension of
     * its path. A URI with no scheme, or any exception, gives null.
     */
    private static String getMimeType(Context context, Uri uri) {
        try {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String scheme = uri.getScheme();
            if (scheme != null) {

                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    return context.getContentResolver().getType(uri);
                } else {
                    String path = uri.getPath();
                    //noinspection ConstantConditions
                    File file = new File(path);
                    // Going through Uri.fromFile gives a file URL that getFileExtensionFromUrl can
                    // split, for example a path ending in photo.jpg gives jpg.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                    return mime.getMimeTypeFromExtension(extension);
                }
            }
        } catch (Exception ex) {
            MallcommApplication.reportException(ex);
        }
        return null;
    }

    /**
     * Keeps first-seen order and drops URIs whose type cannot be resolved, as well as repeated
     * types.
     */
    static List<String> distinctMimeTypes(Context context, List<Uri> uris) {
        List<String> distincts = new ArrayList<>();
        for (Uri uri: uris) {
            String mime = getMimeType(context, uri);
            if (mime != null && !distincts.contains(mime)) {
                distincts.add(mime);
            }
        }
        return distincts;
    }

    static ResultTask buildAttachmentQuery(Context context, final Category category, final List<Uri> sources) {
        return new ResultTask(() -> {
            // A category without quick-share settings gives an Unknown result and no query.
            QuickShareConfig conf = category.getQuickShare();
            if (conf != null) {
                int maxDimension = conf.getImageMaxSize();
                int maxAttachments = conf.totalCount();
                int maxImages = conf.countMatching(MimeKind.Image);
                int maxDocuments = conf.countMatching(MimeKind.Document);
                int attachmentIndex = 0;
                List<Attachment> attachments = new ArrayList<>();
                int imageIndex = 0;
                int docIndex = 0;
                for (Uri uri : sources) {
                    String mime = getMimeType(context, uri);
                    // The total limit counts accepted attachments only; sources with no MIME type,
                    // or that were rejected, do not use it up.
                    if (mime != null && attachments.size() < maxAttachments) {
                        MimeKind mimeKind = MimeKind.fromMimeType(mime);
                        boolean accept = conf.accepts(mime);
                        // Images and documents each have their own cap; any other kind accepted by
                        // the config is bounded only by the total.
                        accept = accept && (
                                (mimeKind == MimeKind.Image && imageIndex < maxImages) ||
                                        (mimeKind == MimeKind.Document && docIndex < maxDocuments) ||
                                        (mimeKind != MimeKind.Image && mimeKind != MimeKind.Document));
                        if (accept) {
                            String dataUri = toDataUri(context, uri, mime, maxDimension);
                            // A source that fails to convert is dropped without counting toward
                            // any limit.
                            if (dataUri != null) {
                                try {
                                    // Encoding keeps the data URI intact as a query value, for
                                    // example data:image/png;base64,AB+= becomes
                                    // data%3Aimage%2Fpng%3Bbase64%2CAB%2B%3D.
                                    dataUri = URLEncoder.encode(dataUri, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                attachments.add(new Attachment(uri, mime, dataUri));
                                if (mimeKind == MimeKind.Image) {
                                    ++imageIndex;
                                } else if (mimeKind == MimeKind.Document) {
                                    ++docIndex;
                                }
                            }
                        }
                    }
                }

                StringBuilder query = new StringBuilder();
                for (Attachment attachment : attachments) {
                    if (attachmentIndex > 0) {
                        query.append('&');
                    }
                    // Names follow acceptance order, so three accepted sources give
                    // attachment_0=...&attachment_1=...&attachment_2=....
                    query.append("attachment_").append(attachmentIndex++).append('=').append(attachment.getEncoded());
                }

                // Success is returned even when nothing was accepted, with an empty string as
                // data.
                ApiResult encoded = ResultCode.Success.toResult();
                encoded.withData(query.toString());
                return encoded;
            }
            return ResultCode.Unknown.toResult();
        });
    }
}
