/*
 * Mutable holder for two public int values, set together at construction.
 */
package com.fenvaza.mallcomm.ItemActivity;

public class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
