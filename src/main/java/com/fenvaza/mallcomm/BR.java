package com.fenvaza.mallcomm;

/**
 * Ids of the data-binding variables, in name order as the binding classes use them.
 */
public class BR {
    public static final int item = 1;
    public static final int manager = 2;
}
