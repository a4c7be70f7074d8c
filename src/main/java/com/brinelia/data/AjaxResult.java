/*
 * Carries a status code, a message and data; the code starts at 200, so an AjaxResult built
 * without arguments counts as a success when toReceipt maps exactly 200 to success.
 */
package com.brinelia.data;

/**
 * 请求结果：状态码 200 表示成功，带消息与数据
 */
public class AjaxResult {
    private int statusCode = 200;
    private String message;
    private Object data;

    public AjaxResult() {
    }

    public AjaxResult(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public AjaxResult setData(Object data) {
        this.data = data;
        return this;
    }

    /**
     * Carries success (status 200), message and data over.
     */
    public Receipt<Object> toReceipt() {
        return new Receipt<Object>(statusCode == 200, message).setData(data);
    }
}
