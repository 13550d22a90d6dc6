package com.calnerel.bmu.model;

public class BaseRespondModel<T> {
    /** 服务器返回的代码。0：成功；-1失败*/
    public int code = -1;
    /** 服务器返回的消息*/
    public String msg;
    /** 返回的具体数据*/
    public T data;
}
