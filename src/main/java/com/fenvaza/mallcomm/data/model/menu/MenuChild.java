/*
 * Holds one menu entry, which has a screen (Definition wrapping an ApiPath), display info from
 * CategoryInfo, and nested children. fromJson reads the type, the info and the "children" array
 * recursively. prepare prunes entries whose screen is disabled, going down the tree. select hands
 * the info to a NavigationTarget and asks the ApiPath to open it. tabIndex is written from outside
 * and returned by getType.
 */
package com.fenvaza.mallcomm.data.model.menu;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.data.model.navigation.CategoryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the bottom bar or of the more menu: {type, title, icon, url, category_id,
 * stream_id, children[]}. "type" names the screen (an ApiPath name or path).
 */
public class MenuChild {

    /**
     * The screen an entry opens.
     */
    public static class Definition {
        /**
         * The NULL default is always replaced by the constructor argument.
         */
        public ApiPath apiPath = ApiPath.NULL;

        public Definition(ApiPath apiPath) {
            this.apiPath = apiPath;
        }
    }

    public final Definition definition;
    private final CategoryInfo info;
    public final List<MenuChild> children = new ArrayList<>();
    /**
     * Position in the bottom bar; set by BottomBarManager and BottomBarConfig.prepare.
     */
    public int tabIndex;

    public MenuChild(ApiPath apiPath, CategoryInfo info) {
        this.definition = new Definition(apiPath);
        this.info = info;
    }

    public static MenuChild fromJson(JSONObject json) {
        MenuChild child = new MenuChild(ApiPath.fromString(JsonHelper.getString(json, "type")), CategoryInfo.fromJson(json));
        // An empty title from the JSON is replaced with the screen's own title.
        if (child.info.title.isEmpty()) {
            child.info.title = child.definition.apiPath.getTitle();
        }
        // Children are parsed recursively with the same rules, and a missing array leaves the list
        // empty.
        List<MenuChild> children = listFromJson(json, "children");
        if (children != null) {
            child.children.addAll(children);
        }
        return child;
    }

    /**
     * The entries of the array under that name, in order (items that are not objects are
     * skipped); null when there is no such array.
     */
    static List<MenuChild> listFromJson(JSONObject json, String name) {
        JSONArray array = JsonHelper.getJsonArray(json, name);
        if (array == null) {
            return null;
        }
        List<MenuChild> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = JsonHelper.getJsonObjectAt(array, i);
            if (item != null) {
                list.add(fromJson(item));
            }
        }
        return list;
    }

    /**
     * An entry for a screen with its default title.
     */
    public static MenuChild of(ApiPath apiPath) {
        return new MenuChild(apiPath, new CategoryInfo(apiPath.getTitle()));
    }

    /**
     * The tab type NavigationManager registers, which is the entry's position in the bar.
     */
    public int getType() {
        // The value is the position in the bar, so it is meaningful only after prepare or
        // BottomBarManager has set tabIndex.
        return tabIndex;
    }

    public CategoryInfo getInfo() {
        return info;
    }

    /**
     * Opens this entry's screen in the given tab, with its info as the target's data.
     */
    public boolean select(NavigationTarget target) {
        // The info is set on the target before openTarget runs, so the opened screen can read it.
        target.setCategoryInfo(info);
        return definition.apiPath.openTarget(target, info.getTitle(), info.categoryId, info.streamId);
    }

    /**
     * Drops the children whose screen is unknown, at every level.
     */
    void prepare() {
        prepare(children);
    }

    /**
     * Drops the entries whose screen is unknown and that hold no children, and prepares the rest.
     */
    static void prepare(List<MenuChild> entries) {
        // Iterating backwards keeps the indices of entries not yet visited stable while entries
        // are removed.
        for (int i = entries.size() - 1; i >= 0; i--) {
            MenuChild entry = entries.get(i);
            // A disabled entry with children stays as a group; its children are checked only
            // afterwards, so such a group can end up empty and still stay.
            if (!entry.definition.apiPath.isEnabled() && entry.children.isEmpty()) {
                entries.remove(i);
            } else {
                entry.prepare();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuChild)) return false;
        MenuChild other = (MenuChild) o;
        return definition.apiPath == other.definition.apiPath && info.equals(other.info)
                && children.equals(other.children);
    }

    @Override
    public int hashCode() {
        // Children are left out of the hash; this still matches equals, because equal entries also
        // have equal paths and info.
        return definition.apiPath.hashCode() * 31 + info.hashCode();
    }
}
