/*
 * Callback that ResultTask invokes with the finished or cancelled ApiResult.
 */
package com.fenvaza.mallcomm.result;

public interface ResultListener {
    void onResult(ApiResult result);
}
