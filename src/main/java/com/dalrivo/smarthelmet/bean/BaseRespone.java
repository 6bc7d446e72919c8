package com.dalrivo.smarthelmet.bean;

/**
 * Envelope of every account-server answer: {"status":0,"data":...}; status 0 means success.
 */
public class BaseRespone<T> {

    private int status;
    private T data;

    public int getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
