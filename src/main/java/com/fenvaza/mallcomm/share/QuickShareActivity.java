/*
 * Builds a plain vertical list at runtime, with one button for each visible quick-share category
 * that can take every MIME type among the shared files. Tapping a button encodes the files into
 * post data, opens that category's web page with the data, and closes this screen. The categories
 * are read from ShareManager when the screen is created. Until ShareManager's first successful
 * refresh, no buttons appear.
 */
package com.fenvaza.mallcomm.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.WebViewHelper;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.binding.BadgeItemBinding;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives files shared from another app (ACTION_SEND, ACTION_SEND_MULTIPLE) and shows the
 * quick-share categories whose config accepts every shared type, one quick_share_category_button
 * each. The chosen category's web page is opened with the files posted as attachments.
 */
public class QuickShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        setContentView(list);
        final List<Uri> sources = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            // A multiple send carries a list of Uris. Any other action is read as a single Uri,
            // and an intent without a stream leaves sources empty.
            sources.addAll(getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        } else if (getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            sources.add(getIntent().<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // The types are worked out once for all the files. A category shows only if it accepts
        // each distinct type, for example both image/png and application/pdf.
        List<String> types = AttachmentEncoder.distinctMimeTypes(this, sources);
        Category root = ShareManager.getCategories();
        // A null root, meaning no successful refresh yet, iterates an empty list, so only the
        // empty layout is shown.
        for (final Category c : root != null ? root.visibleChildren(false) : Collections.<Category>emptyList()) {
            if (c.getQuickShare() != null && c.getQuickShare().acceptsAll(types)) {
                // attachToRoot is true, so each inflated button is added straight to list.
                BadgeItemBinding item = DataBindingUtil.inflate(getLayoutInflater(), R.layout.quick_share_category_button, list, true);
                item.setItem(c);
                item.iconText.setText(c.name);
                // The encoding runs asynchronously. If it fails, nothing happens and the screen
                // stays open, so the user can tap again.
                item.getRoot().setOnClickListener(v -> AttachmentEncoder.buildAttachmentQuery(this, c, sources).startWith(result -> {
                    if (result.isSuccess()) {
                        WebViewActivity.startWithCategoryAndPostData(this, WebViewHelper.getCategoryUrl(c, null), (String) result.getData(), c.name, c, true, null);
                        finish();
                    }
                }));
            }
        }
    }
}
