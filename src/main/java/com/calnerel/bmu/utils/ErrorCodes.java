/*
 * Integer result codes: -1 as the default, 0 for success, 40102 for an expired token.
 */
package com.calnerel.bmu.utils;

public class ErrorCodes {

    /**
     * 默认错误码
     */
    public static final int DEFAULT_CODE = -1;

    /**
     * 成功
     */
    public static final int SUCCESS = 0;

    /**
     * Token过期
     */
    public static final int TOKEN_EXPIRED = 40102;
}
