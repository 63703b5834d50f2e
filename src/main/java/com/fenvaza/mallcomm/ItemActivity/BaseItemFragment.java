/*
 * Base fragment that shows one StreamItem. The item travels in the argument bundle under "item":
 * createArguments builds that bundle and onCreate reads it back. Subclasses fill their inflated
 * views with the bind helpers, which read the item's stream. openDocument and downloadDocument
 * send item analytics before passing the item to DocumentTask, and each does so only when the
 * stream has a file URL. bindAge and bindImportanceIcon expect item and its stream to be set.
 */
package com.fenvaza.mallcomm.ItemActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.tasks.DocumentTask;

public abstract class BaseItemFragment extends MallcommFragment {

    protected StreamItem item;

    /**
     * The item and its stream must be non-null, because the first log line reads the stream title.
     */
    public static Bundle createArguments(StreamItem item) {
        Logger.debug("OPEN_ITEM", "item name: " + item.getStream().getTitle());
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        Logger.debug("OPEN_ITEM", "still here");
        return args;
    }

    protected void openDocument() {
        if (item != null && DocumentTask.hasFileUrl(getContext(), item.getStream().getFile())) {
            AnalyticsRequests.sendItemAnalytics(getContext(), item);
            DocumentTask.openDocument(getHostActivity(), item);
        }
    }

    /**
     * Unlike openDocument, this also requires the stream and its StreamScl to be set. It passes
     * callback to DocumentTask, so the callback runs only when every check passes.
     */
    protected void downloadDocument(DocumentTask.DocumentCallback callback) {
        if (item != null && item.getStream() != null && item.getStreamScl() != null
                && DocumentTask.hasFileUrl(getContext(), item.getStream().getFile())) {
            AnalyticsRequests.sendItemAnalytics(getContext(), item);
            DocumentTask.openDocumentWithCallback(getHostActivity(), item, callback);
        }
    }

    protected boolean hasAttachedDocument() {
        return (item != null && item.hasDocument());
    }

    /**
     * A positive value from getAgeInSeconds becomes text and is stored on the item, so later
     * getAge calls see it. Otherwise the last stored age text is shown, which may be empty.
     */
    protected void bindAge(View view) {
        TextView ageView = view.findViewById(R.id.itemAge);
        if (ageView != null) {
            if (item.getStream().isShowItemAge()) {


                long ageInSeconds = item.getAgeInSeconds();

                if (ageInSeconds > 0) {
                    AppHelper appHelper = new AppHelper(getContext());
                    String ageText = appHelper.timeAgo(ageInSeconds);
                    item.setAge(ageText);
                }

                bindText(view, R.id.itemAge, item.getAge());
            } else {
                ageView.setText("");
            }
        }
    }

    protected void bindText(View view, int resourceId, String text) {
        TextView textView = view.findViewById(resourceId);

        // Null and empty text both set the view to an empty string, and a layout without the id is
        // skipped.
        boolean hasContent = text != null && !text.equals("");

        if (textView != null) {
            if (hasContent) {

                textView.setText(text);
            } else {
                textView.setText("");
            }
        }
    }

    protected void bindAttachedIcon(View view) {
        ImageView attachedIcon = view.findViewById(R.id.document_attached_icon);
        // Visibility and the click listener are set together from hasAttachedDocument, so the icon
        // opens the document only while it shows. The layout must contain the icon, because it is
        // used without a null check.
        if (hasAttachedDocument()) {
            attachedIcon.setVisibility(View.VISIBLE);
            attachedIcon.setOnClickListener(v -> openDocument());
        } else {
            attachedIcon.setVisibility(View.GONE);
            attachedIcon.setOnClickListener(null);
        }
    }

    protected void bindImportanceIcon(View view) {
        ImageView importanceIcon = view.findViewById(R.id.importance_icon);
        // Only an importance of exactly 1 shows the icon. StreamItem.getBackgroundColor tints for
        // any value above 0, so a value of 2 gets the tint but no icon.
        if (item.getStream().getImportant() == 1) {
            importanceIcon.setVisibility(View.VISIBLE);
        } else {
            importanceIcon.setVisibility(View.GONE);
        }
    }

    public BaseItemFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("OPEN_ITEM", "onCreate fragment");
        if (getArguments() != null) {
            item = getArguments().getParcelable("item");
        } else {
            Logger.warning("OPEN_ITEM", "onCreate fragment");
        }
    }

    public interface ItemListener {
    }
}
