/*
 * Shows one category's attached document as a fragment: a fixed heading, and an image the user
 * taps to open the document, which becomes a preview when the document is image media. onCreate
 * rebuilds its state from the arguments written by newInstance. It looks the category up again by
 * id in CategoryManager and takes the category's url as the document id. That id then drives the
 * screen name, opening on tap, sharing from onDataChanged, and the preview built in onCreateView.
 * Two flags, one for the category alert and one for category analytics, let each of them run at
 * most once per fragment instance.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.Helpers.AlertHelper;
import com.fenvaza.mallcomm.Helpers.ImageLoader;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.DocumentTask;

import java.io.File;

public class DocumentItemFragment extends MallcommFragment {

    private String title;
    private int categoryId;
    private Category category;
    private String documentId;
    /**
     * Comes from the arguments in onCreate and is cleared by onResume after the first send.
     */
    boolean runCategoriesAnalytics;

    /**
     * Only the category id goes into the bundle, not the Category itself, so category must be
     * non-null here. onCreate looks the id up again, and that lookup can come back null.
     */
    public static DocumentItemFragment newInstance(final Category category, final String title, boolean runCategoriesAnalytics) {
        DocumentItemFragment fragment = new DocumentItemFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("category_id", category.id);
        bundle.putString("title", title);
        bundle.putBoolean("runCategoriesAnalytics", runCategoriesAnalytics);
        fragment.setArguments(bundle);
        return fragment;
    }

    /*
        Helper method to set text to a TextView with id specified by <b>viewId</b> inside
        the given view.
        If value is null or empty string, the text is set to an empty string.
        Otherwise the value given is used.
     */
    public static void setTextOrEmpty(View view, int viewId, String value) {
        TextView tv = view.findViewById(viewId);
        boolean present = (value != null && !value.equals(""));
        // A layout without the given id is skipped with nothing set, so the helper can be used for
        // views a layout may lack.
        if (tv != null) {
            if (present) {
                tv.setText(value);
            } else {
                tv.setText("");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no category the flag stays set, so each later resume tries again. Once a send has
        // been made, clearing the flag stops returns to this screen, such as coming back from the
        // opened document, from sending it again.
        if (runCategoriesAnalytics && category != null) {
            AnalyticsRequests.sendCategoryAnalytics(getActivity(), category.getTypeDescriptor(), category.id);
            runCategoriesAnalytics = false;
        }
    }

    @Override
    public String getScreenName() {
        // When the category was not found in onCreate, documentId holds the empty string set
        // there.
        return "DOCUMENT:" + documentId;
    }

    @Override
    public String getSubtitle() {
        return title;
    }

    @Override
    public boolean isFullscreen() {
        // Reads the same boolean resource that SwipingItemActivity uses to decide whether its
        // share button shows.
        return MallcommApplication.getBooleanResource(R.bool.document_attachment_share);
    }

    /**
     * Starts true for each new instance and is cleared by onActivityCreated after the first alert.
     */
    boolean alertPending = true;

    public void openDocument() {
        // When DocumentTask reports no file URL for this id, a tap does nothing.
        if (DocumentTask.hasFileUrl(getContext(), documentId)) {
            DocumentTask.openDocumentByUrl(getHostActivity(), documentId, categoryId);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.alertPending) {
            AlertHelper.showAlert(getActivity(), category);
            this.alertPending = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without this key, category and documentId keep their defaults (null), and the title
            // can only come from the "title" key.
            if(bundle.containsKey("category_id")) {
                this.categoryId = bundle.getInt("category_id");
                this.category = CategoryManager.getInstance().getCategory(categoryId);
                this.documentId = this.category != null ? this.category.url: "";
            }
            // An explicit title wins. The category name is used only when none was passed and the
            // lookup succeeded.
            if (bundle.containsKey("title")) {
                this.title = bundle.getString("title");
            } else if (this.category != null){
                this.title = this.category.name;
            }
            if (bundle.containsKey("runCategoriesAnalytics")) {
                this.runCategoriesAnalytics = bundle.getBoolean("runCategoriesAnalytics", false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("DocumentItemFragment", "document view");
        View view = inflater.inflate(R.layout.fragment_item_document, container, false);

        // The heading is a fixed string resource, and the subtitle and age fields are blanked.
        // None of them show the document's own data.
        setTextOrEmpty(view, R.id.itemTitle, MallcommApplication.getStringResource(R.string.download_attached_document));
        setTextOrEmpty(view, R.id.itemSubtitle, "");
        setTextOrEmpty(view, R.id.itemAge, "");

        final ImageView pdfImage = view.findViewById(R.id.download_pdf_image);
        pdfImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDocument();
            }
        });
        // For image media the layout's own drawable is kept as the placeholder before the view is
        // cleared, so the loader can show it until the image arrives.
        if (DocumentTask.isImageMedia(this.documentId)) {
            final Drawable placeholder = pdfImage.getDrawable();
            pdfImage.setImageDrawable(null);
            final File file = DocumentTask.getDocumentFile(getContext(), this.documentId);
            // A local file that already exists is loaded directly. Otherwise DocumentTask resolves
            // the document, and only onPathReady loads the preview; onUriReady leaves the view as
            // it is.
            if (file!= null && file.exists()) {
                ImageLoader.ImageRequest imageRequest = ImageLoader.getInstance().load(file);
                imageRequest.placeholder(placeholder);
                imageRequest.into(pdfImage);
            } else {
                DocumentTask.openDocumentByUrlWithCallback(getHostActivity(), this.documentId, categoryId, new DocumentTask.DocumentCallback(false) {
                    @Override
                    public void onUriReady(Uri uri, String extension) {

                    }

                    @Override
                    public void onPathReady(String path) {
                        Logger.debug("DocumentItemFragment", "onResult for image");
                        Logger.debug("DocumentItemFragment", "uri: " + path);
                        ImageLoader.ImageRequest imageRequest = ImageLoader.getInstance().load(path);
                        imageRequest.placeholder(placeholder);
                        imageRequest.into(pdfImage);
                    }
                });
            }
        }
        // These icons are looked up with a null check, so layouts that lack them still inflate and
        // work.
        ImageView attachedIcon = view.findViewById(R.id.document_attached_icon);
        if (attachedIcon != null) {
            attachedIcon.setVisibility(View.VISIBLE);
        }

        ImageView importanceIcon = view.findViewById(R.id.importance_icon);
        if (importanceIcon != null) {
            importanceIcon.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDataChanged() {
        // Sharing, like opening, runs only when DocumentTask reports a file URL for this id.
        if (DocumentTask.hasFileUrl(getContext(), documentId)) {
            DocumentTask.shareDocumentByUrl(getHostActivity(), documentId, categoryId);
        }
    }

    /**
     * Refreshing is turned off: this and the two methods below all return false.
     */
    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean canLongRefresh() {
        return false;
    }

    @Override
    public boolean canShortRefresh() {
        return false;
    }
}
