/*
 * Callback base class that receives one result of type T through onResult.
 */
package com.fenvaza.mallcomm.result;

public abstract class ResultHandler<T> {
    public abstract void onResult(T result);
}
