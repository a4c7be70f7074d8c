package com.brinelia.data;

/**
 * 执行回执：是否成功、消息与数据
 */
public class Receipt<T> {
    private boolean success = true;
    private String message;
    private T data;

    public Receipt() {
    }

    public Receipt(boolean success) {
        this.success = success;
    }

    public Receipt(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * A failed receipt with the message.
     */
    public Receipt(String message) {
        this(false, message);
    }

    /**
     * A failed receipt with the exception's message.
     */
    public Receipt(Exception e) {
        this(false, e.getMessage());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * Typed by the data, so that new Receipt&lt;&gt;(...).setData(text) gives a Receipt of the text's type.
     */
    @SuppressWarnings("unchecked")
    public <R> Receipt<R> setData(R data) {
        this.data = (T) data;
        return (Receipt<R>) this;
    }

    /**
     * Marks success and keeps the data.
     */
    public Receipt<T> ok(T data) {
        this.success = true;
        this.data = data;
        return this;
    }
}
