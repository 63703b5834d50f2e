/*
 * Public mutable defaults that callers override field by field; visibility depends only on the
 * display mode.
 */
package com.fenvaza.mallcomm.data.model.badge;

/**
 * The look of a badge: colours, the largest count shown (0 or less: no cap) and the display mode.
 */
public class BadgeModel {
    public int backgroundColour = 0xFFD32F2F;
    public int textColour = 0xFFFFFFFF;
    /**
     * 99 is the default cap; a value of 0 or less removes the cap.
     */
    public int maxCount = 99;
    public BadgeDisplayMode displayMode = BadgeDisplayMode.NUMBER;

    public boolean isVisible() {
        return displayMode != BadgeDisplayMode.NONE;
    }
}
