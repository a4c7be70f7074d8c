/*
 * Holds one chat message: a role, content, an optional name and prefix, and tool_calls and
 * tool_call_id for tool requests and replies. Messages are made with fluent setters, with the role
 * factories system, user, assistant and tool, from a Record, or from text through of(String). nuid
 * stamps an id, which every other path leaves null.
 */
package com.brinelia.Ai;

import com.brinelia.data.Record;
import com.brinelia.lang.Core;
import com.brinelia.lang.Json;
import com.brinelia.lang.Strings;
import com.brinelia.lang.TypeReference;

import java.util.List;

public class InputMessage {
    private String id;
    private String role;
    private String content;
    private String name;
    private String prefix;
    private String tool_call_id;

    public String getRole() {
        return role;
    }

    public InputMessage setRole(String role) {
        this.role = role;
        return this;
    }

    public String getContent() {
        return content;
    }

    public InputMessage setContent(String content) {
        this.content = content;
        return this;
    }

    public String getName() {
        return name;
    }

    public InputMessage setName(String name) {
        this.name = name;
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public InputMessage setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    /**
     * Typed as Object because it holds whatever Json.toObject parsed or whatever the Record held.
     */
    private Object tool_calls;

    public Object getTool_calls() {
        return tool_calls;
    }

    public InputMessage setTool_calls(Object tool_calls) {
        this.tool_calls = tool_calls;
        return this;
    }

    public String getTool_call_id() {
        return tool_call_id;
    }

    public InputMessage setTool_call_id(String tool_call_id) {
        this.tool_call_id = tool_call_id;
        return this;
    }

    /**
     * Has the same effect as setTool_call_id.
     */
    public InputMessage setToolCallId(String tool_call_id) {
        this.tool_call_id = tool_call_id;
        return this;
    }

    /**
     * A blank role becomes assistant; name, prefix and id are never read from the Record.
     */
    public InputMessage(Record data){
        this.role = data.getString("role");
        if(Strings.isBlank(this.role))this.role  = "assistant";
        this.content = data.getString("content");

        Object raw_tool_calls = data.get("tool_calls");
        if(raw_tool_calls != null){
            // A String is parsed as JSON, and any other non-null value is stored as given; a
            // missing key leaves tool_calls null.
            if(raw_tool_calls instanceof String){
                this.tool_calls = Json.toObject(raw_tool_calls.toString(),Object.class);
            }
            else {
                this.tool_calls = data.get("tool_calls");
            }
        }

        // Only a non-blank id is copied, so a blank one leaves the field null.
        if(Strings.hasValue(data.getString("tool_call_id"))){
            this.tool_call_id = data.getString("tool_call_id");
        }
    }
    public InputMessage(){}

    public InputMessage(String role,String content){
        this.role = role;
        this.content = content;
    }

    public InputMessage(String role,String content,String name){
        this.role = role;
        this.content = content;
        this.name = name;
    }

    public static InputMessage system(String content){
        return new InputMessage("system",content);
    }

    public static InputMessage user(String content){
        return new InputMessage("user",content);
    }
    public static InputMessage assistant(String content){
        return new InputMessage("assistant",content);
    }
    /**
     * Sets the role to tool and records, through tool_call_id, which call this result belongs to.
     */
    public static InputMessage tool(String content, String tool_call_id){
        InputMessage message = new InputMessage("tool",content);
        message.setTool_call_id(tool_call_id);
        return message;
    }

    /**
     * 什么字符串，是JSON就直接解析，如果不是JSON，就是一个用户消息
     * @param message 消息字符串
     * @return 消息列表
     */
    public static List<InputMessage> of(String message){
        // Blank text returns null, not an empty list; a JSON object that parses to null also
        // returns null.
        if (Strings.isBlank(message)) return null;
        if (Strings.isJson(message,1)){
            InputMessage msg = Json.toObject(message,InputMessage.class);
            if(msg != null) return List.of(msg);
            else return null;
        }
        // The second check reads the text as a JSON list of messages.
        if (Strings.isJson(message,2)){
            return  Json.toObject(message,new TypeReference<List<InputMessage>>(){});
        }
        // Example: hello becomes an immutable one-element list holding a user message whose
        // content is hello.
        return List.of(new InputMessage("user",message));
    }

    public static InputMessage of(Record data){
        return new InputMessage(data);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public InputMessage nuid(){
        this.id= Core.genNuid();
        return this;
    }


}
