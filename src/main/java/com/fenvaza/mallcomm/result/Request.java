/*
 * Produces an ApiResult; ResultTask decides which thread calls execute.
 */
package com.fenvaza.mallcomm.result;

public interface Request {
    ApiResult execute();
}
