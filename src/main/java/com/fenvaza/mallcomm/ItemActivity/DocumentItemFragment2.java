/*
 * Shows one stream item as a document page: title, subtitle, age, an image preview and the
 * attachment and importance icons, all filled in onCreateView from the item passed to newInstance.
 * The preview comes from the stored local file when it exists, and otherwise from
 * downloadDocument, whose callback loads the path it reports. Tapping the preview opens the
 * document. Screen name and subtitle are taken from the item's stream, and every refresh gesture
 * is turned off.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.DocumentTask;

import java.io.File;

public class DocumentItemFragment2 extends BaseItemFragment {

    /**
     * Arguments must be set here, before the fragment is created, because onCreate reads the item
     * from them.
     */
    public static DocumentItemFragment2 newInstance(StreamItem item) {
        Logger.debug("DocumentItemFragment", "new Instance");
        DocumentItemFragment2 f = new DocumentItemFragment2();
        f.setArguments(createArguments(item));
        return f;
    }

    @Override
    public String getScreenName() {
        // Gives "ITEM/" plus the stream id, for example "ITEM/42" for id 42. With no item or
        // stream it gives "ITEM/EMPTY".
        if (item != null && item.getStream() != null) {
            return "ITEM/" + item.getStream().getId();
        }

        return "ITEM/EMPTY";
    }

    @Override
    public String getSubtitle() {
        // A non-null subtitle from the parent takes priority over the stream title.
        String overrideSubtitle = super.getSubtitle();

        if (overrideSubtitle != null) {
            return overrideSubtitle;
        }

        if (item != null && item.getStream() != null) {
            return item.getStream().getTitle();
        }
        return null;
    }

    public DocumentItemFragment2() {
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean canLongRefresh() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug("DocumentItemFragment", "onAttach");
        if (context instanceof ItemListener) {
            ItemListener listener = (ItemListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug("DocumentItemFragment", "onDetach");
    }

    @Override
    public boolean canShortRefresh() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Logger.debug("DocumentItemFragment", "document view");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_item_document, viewGroup, false);
        // With no item, the inflated layout is returned unfilled.
        if (item != null) {
            bindText(view, R.id.itemTitle, item.getStream().getTitle());
            bindText(view, R.id.itemSubtitle, item.getStream().getSubtitle());
            bindAge(view);
            final ImageView imageView = view.findViewById(R.id.download_pdf_image);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DocumentItemFragment2.this.openDocument();
                }
            });

            if (item.hasFile()) {

                // The layout's current drawable is saved as the placeholder before the view is
                // cleared, so it shows while the preview loads.
                Drawable placeholder = imageView.getDrawable();
                imageView.setImageDrawable(null);
                File file = item.getLocalFile(getContext());
                // A file already on disk is loaded straight away. Otherwise the document is
                // fetched, and the callback below runs only if downloadDocument's null and URL
                // checks pass.
                if (file != null && file.exists()) {
                    ImageLoader.ImageRequest request = ImageLoader.getInstance().load(file);
                    request.placeholder(placeholder);
                    request.into(imageView);
                } else {
                    downloadDocument(new DocumentTask.DocumentCallback(false) {
                        @Override
                        public void onPathReady(String uri) {
                            Logger.debug("DocumentItemFragment", "onResult for image");
                            Logger.debug("DocumentItemFragment", "uri: " + uri);
                            ImageLoader.ImageRequest request = ImageLoader.getInstance().load(uri);
                            request.placeholder(placeholder);
                            request.into(imageView);
                        }

                        @Override
                        public void onUriReady(Uri uri, String contentType) {

                        }
                    });
                }
            }
            // Both icon binders expect their views to exist in fragment_item_document.
            bindAttachedIcon(view);
            bindImportanceIcon(view);
        }
        return view;
    }
}
