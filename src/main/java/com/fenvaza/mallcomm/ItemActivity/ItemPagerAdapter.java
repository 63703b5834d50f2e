/*
 * Turns a list of stream items into pager pages, one fragment for the item at each index. getItem
 * looks up the item by position and hands it to the static createFragment. That method picks the
 * fragment kind from the item's category type, whether its category can be found, and its ticket
 * id. The list passed to the constructor is stored by reference, so getCount reports whatever size
 * the list has when the pager asks.
 */
package com.fenvaza.mallcomm.ItemActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.fenvaza.mallcomm.DataBaseWithORM.StreamScl;
import com.fenvaza.mallcomm.Helpers.WebViewHelper;
import com.fenvaza.mallcomm.Helpers.SegueType;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.fragments.WebViewFragment;
import com.fenvaza.mallcomm.model.Category;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Same list object the constructor received; page positions are its indices.
     */
    private ArrayList<StreamItem> items;

    ItemPagerAdapter(FragmentManager fm, ArrayList<StreamItem> items) {
        super(fm);
        this.items = items;

    }

    // number of pages
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        if (AppHelper.isDebug()) Logger.debug("OPEN_ITEM", "return new fragment with id: " + String.valueOf(position));

        StreamItem model = items.get(position);
        return createFragment(model);
    }

    /**
     * A plugin web page is used when the category exists and the type is segue_plugin_event_list.
     * A native view (DocumentItemFragment2 for segue2, NormalItemFragment otherwise) is used when
     * the type is not segue_web_list and the ticket id is zero or less. Every other case gets
     * WebItemFragment. With no StreamScl the type stays null and the category null, so an item
     * with ticket id 0 opens in NormalItemFragment.
     */
    public static MallcommFragment createFragment(StreamItem model) {
        SegueType type = null;
        StreamScl scl = model.getStreamScl();

        if (scl != null) {
            type = scl.getCategoryTypeValue();

            if (type == null) {
                type = model.getStreamScl().getCategoryTypeValue();
            }
        }

        if (AppHelper.isDebug()) {
            Logger.debug("OPEN_ITEM", "type: " + type);
        }


        Category category = null;
        if (scl != null) {
            category = CategoryManager.getInstance().getCategory(scl.getCategoryid());
        }

        MallcommFragment fragment;

        if (category != null && type == SegueType.segue_plugin_event_list) {
            int streamId = model.getStreamId();

            // The plugin gets the stream id as a JSON string, e.g. {"streamid":42}, which is built
            // into the category's plugin URL.
            JSONObject data = new JSONObject();
            try {
                data.put("streamid", streamId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            fragment = WebViewFragment.newInstance(WebViewHelper.buildPluginUrl(category, data.toString()), category, null, true);
        } else if (type != SegueType.segue_web_list && model.getStream().getTicketId() <= 0) {
            if (type == SegueType.segue2) {
                fragment = DocumentItemFragment2.newInstance(model);
            } else {
                fragment = NormalItemFragment.newInstance(model);
            }
        } else {
            fragment = WebItemFragment.newInstance(model);
        }

        return fragment;
    }
}
