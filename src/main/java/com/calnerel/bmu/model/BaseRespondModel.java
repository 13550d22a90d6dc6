/*
 * Generic server reply envelope, parsed by Gson with data typed per request.
 */
package com.calnerel.bmu.model;

import com.calnerel.bmu.utils.ErrorCodes;

public class BaseRespondModel<T> {
    /** 服务器返回的代码。0：成功；-1失败*/
    public int code = ErrorCodes.DEFAULT_CODE;
    /** 服务器返回的消息*/
    public String msg;
    /** 返回的具体数据*/
    public T data;
}
