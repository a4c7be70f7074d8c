/*
 * Bundles an event name, content, reasoning, data and components with a status code, a done flag,
 * a timestamp, and task, session, chat and uid ids. The fluent setters and the create factories
 * fill it in, now and refresh stamp the time, and doing and done switch the completion flag. empty
 * reports whether content, done and components are all unset.
 */
package com.brinelia.Ai;

import com.brinelia.data.Record;
import com.brinelia.lang.Strings;
import com.brinelia.lang.Times;

import java.io.Serializable;
import java.util.List;

public class Payload implements Serializable {
    private int code = 200;//200 成功 其他表示失败
    private String task_id;
    private String format = "content";//content
    private String event;
    private String content;//message
    private String reasoning;//message
    private String timestamp;//time
    private Object data;//Object
    private List<Record> components;//Object

    private String  session_id;//通信时间线编号
    private String  chat_id;//通信时间线编号
    private String  uid;//回答时间线编号

    private boolean done;

    public String getEvent() {
        return event;
    }

    public Payload setEvent(String event) {
        this.event = event;
        return this;
    }

    /**
     * Stores the enum's lowercase value, so Stream is stored as stream and matches the
     * plain-string setter.
     */
    public Payload setEvent(CallbackEvent event) {
        this.event = event.getValue();
        return this;
    }

    public Payload setContent(String content) {
        this.content = content;
        return this;
    }

    public String getReasoning() {
        return reasoning;
    }

    public Payload setReasoning(String reasoning) {
        this.reasoning = reasoning;
        return this;
    }

    public int getCode() {
        return code;
    }

    public Payload setCode(int code) {
        this.code = code;
        return this;
    }

    public String getContent() {
        return content;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Payload setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Object getData() {
        return data;
    }

    public Payload setData(Object data) {
        this.data = data;
        return this;
    }

    public List<Record> getComponents() {
        return components;
    }

    public Payload setComponents(List<Record> components) {
        this.components = components;
        return this;
    }

    public boolean isDone() {
        return done;
    }

    public Payload setDone(boolean done) {
        this.done = done;
        return this;
    }

    public static Payload create(String event,String content){
        Payload payload = new Payload();
        payload.content = content;
        payload.event = event;
        return payload;
    }
    /**
     * The event defaults to message, the same string as CallbackEvent.Message.
     */
    public static Payload create(String content){
        Payload payload = new Payload();
        payload.content = content;
        payload.event = "message";
        return payload;
    }
    /**
     * Sets the code, for example a non-200 failure, but leaves event null; format is reset to
     * content.
     */
    public static Payload create(int code,String content){
        Payload payload = new Payload();
        payload.code = code;
        payload.content = content;
        payload.format = "content";
        return payload;
    }

    public Payload doing(){
        this.done = false;
        return this;
    }
    public Payload now(){
        this.timestamp = Times.timestamp();
        return this;
    }
    public Payload done(){
        this.done = true;
        return this;
    }

    /**
     * True only when content is blank, done is false and components is null, so an empty
     * components list still counts as content. Example: a payload with only data set is empty.
     */
    public boolean empty(){
        if(Strings.hasValue(this.content))return false;
        if(this.done)return false;
        if(this.components!=null)return false;
        return true;
    }

    public String getTask_id() {
        return task_id;
    }
    public Payload setTask_id(String task_id) {
        this.task_id = task_id;
        return this;
    }
    /**
     * Alias of setTask_id.
     */
    public Payload setTask(String task_id) {
        this.task_id = task_id;
        return this;
    }

    public String getSession_id() {
        return session_id;
    }

    /**
     * This setter and the two that follow return void, so unlike the other setters they cannot be
     * chained.
     */
    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getChat_id() {
        return chat_id;
    }

    public void setChat_id(String chat_id) {
        this.chat_id = chat_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Has the same effect as now().
     */
    public Payload refresh(){
        this.timestamp = Times.timestamp();
        return this;
    }

    public String getFormat() {
        return format;
    }

    public Payload setFormat(String format) {
        this.format = format;
        return this;
    }
}
