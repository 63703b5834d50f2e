/*
 * Holds the fallback ARGB colours that MoreMenuConfig.normalize copies into a theme's zero fields.
 */
package com.fenvaza.mallcomm.data.model.menu;

/**
 * Colours the more menu uses where its config gives none.
 */
public class ThemeDefaults {
    /**
     * Header and separator colour.
     */
    public static int defaultColor = 0xFF607D8B;
    public static int nameColor = 0xFF212121;
    public static int itemBackground = 0xFFFFFFFF;
}
