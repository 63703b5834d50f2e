/*
 * Parses the more menu's config JSON into a timestamp, a four-colour theme and a list of MenuChild
 * entries, or builds a fixed three-entry default. fromJson leaves absent colours at 0. normalize
 * must then replace those zeros with ThemeDefaults and prune the entries through
 * MenuChild.prepare. equals covers timestamp, theme and items, so two configs that differ only in
 * timestamp are not equal.
 */
package com.fenvaza.mallcomm.data.model.menu;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The more menu: results of app_config/more_menu/get, {timestamp, theme{header_colour,
 * name_colour, accent_colour, item_background}, items[MenuChild]}.
 */
public class MoreMenuConfig {

    /**
     * Colours of the menu's profile header and rows; 0 means not given until normalize.
     */
    public static class Theme {
        public int headerColor;
        public int nameColor;
        public int accentColor;
        public int itemBackground;

        static Theme fromJson(JSONObject json) {
            Theme theme = new Theme();
            // A null object, as when the config has no "theme", yields a Theme with all four
            // colours 0.
            if (json != null) {
                // Each colour falls back to 0, so a colour sent as 0 cannot be told apart from one
                // left out.
                theme.headerColor = JsonHelper.getColorOr(json, "header_colour", 0);
                theme.nameColor = JsonHelper.getColorOr(json, "name_colour", 0);
                theme.accentColor = JsonHelper.getColorOr(json, "accent_colour", 0);
                theme.itemBackground = JsonHelper.getColorOr(json, "item_background", 0);
            }
            return theme;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Theme)) return false;
            Theme other = (Theme) o;
            return headerColor == other.headerColor && nameColor == other.nameColor
                    && accentColor == other.accentColor && itemBackground == other.itemBackground;
        }

        @Override
        public int hashCode() {
            // Only the header colour is hashed; equal themes always share it, so this agrees with
            // equals.
            return headerColor;
        }
    }

    public long timestamp;
    public Theme theme = new Theme();
    public final List<MenuChild> items = new ArrayList<>();

    /**
     * Null when there is no object or it has no "items" array.
     */
    public static MoreMenuConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // The items array is read first, so a config without it is rejected before any other field
        // is parsed.
        List<MenuChild> items = MenuChild.listFromJson(json, "items");
        if (items == null) {
            return null;
        }
        MoreMenuConfig profile = new MoreMenuConfig();
        profile.timestamp = JsonHelper.getLongValue(json, "timestamp");
        profile.theme = Theme.fromJson(JsonHelper.getJsonObjectOrNull(json, "theme"));
        profile.items.addAll(items);
        return profile;
    }

    /**
     * My profile, favourites and settings, with the default colours; timestamp 0.
     */
    public static MoreMenuConfig createDefault() {
        // The theme stays the field's fresh Theme, with all colours 0, until normalize runs; the
        // three entries are built from ApiPath constants alone.
        MoreMenuConfig profile = new MoreMenuConfig();
        profile.items.add(MenuChild.of(ApiPath.MY_PROFILE));
        profile.items.add(MenuChild.of(ApiPath.FAVOURITES));
        profile.items.add(MenuChild.of(ApiPath.SETTINGS));
        return profile;
    }

    /**
     * Fills the colours that were not given with the defaults and drops the entries whose screen
     * is unknown and that hold no children.
     */
    public void normalize() {
        if (theme.headerColor == 0) theme.headerColor = ThemeDefaults.defaultColor;
        if (theme.nameColor == 0) theme.nameColor = ThemeDefaults.nameColor;
        // The accent falls back to the header colour after the header's own default is applied.
        // With both absent, the accent becomes ThemeDefaults.defaultColor; swapping these lines
        // would leave it at 0.
        if (theme.accentColor == 0) theme.accentColor = theme.headerColor;
        if (theme.itemBackground == 0) theme.itemBackground = ThemeDefaults.itemBackground;
        MenuChild.prepare(items);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MoreMenuConfig)) return false;
        MoreMenuConfig other = (MoreMenuConfig) o;
        return timestamp == other.timestamp && theme.equals(other.theme) && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        // Hashes only the items; equal configs have equal item lists, so this stays consistent
        // with equals.
        return items.hashCode();
    }
}
