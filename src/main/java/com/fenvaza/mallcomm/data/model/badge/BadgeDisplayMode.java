/*
 * Chosen through BadgeModel.displayMode, where NONE alone makes the badge invisible.
 */
package com.fenvaza.mallcomm.data.model.badge;

/**
 * How a badge shows its count: the number, a dot, or nothing.
 */
public enum BadgeDisplayMode {
    NUMBER,
    DOT,
    NONE
}
