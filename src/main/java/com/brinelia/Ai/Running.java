/*
 * Tracks the tasks of one streaming request and pushes Payload objects to the client over either a
 * Spring SseEmitter or a Reactor FluxSink. doing() opens a task under a new id, makes it current
 * and raises a counter; done() marks it finished and lowers the counter; complete() closes the
 * channel only when the counter is zero, control is true and every task is finished. rev() merges
 * streamed JSON chunks into the task's received Record through mergeChunk, whose APPENDS table
 * decides per path how a repeated scalar is combined. data(), setData() and component() fill the
 * shared payload, and publish() sends it.
 */
package com.brinelia.Ai;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.brinelia.data.Receipt;
import com.brinelia.data.Record;
import com.brinelia.lang.Collections;
import com.brinelia.lang.Core;
import com.brinelia.lang.Json;
import com.brinelia.lang.Times;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import reactor.core.publisher.FluxSink;

public class Running implements Serializable {
    private long timestamp = Times.getTS();
    /**
     * Number of tasks opened by doing() and not yet closed by done(); complete() needs it at zero,
     * and end() resets it.
     */
    private int times = 0;

    private SseEmitter emitter;
    private FluxSink<Payload> flux;
    private Object result;
    /**
     * While false, isComplete() returns false and complete() never closes the channel.
     */
    private boolean control = true;

    /**
     * Keyed by the ids doing() makes; status 1 is open, 4 finished, 3 after a failed send, 0 after
     * end().
     */
    private HashMap<String, Tasking> tasks = new HashMap<>();
    /**
     * Id of the task opened last; the id-less addResult and getReceived, and the payload updates
     * in setReceived and rev, act on it.
     */
    private String current;

    public Running() {

    }
    public Running(SseEmitter emitter) {
        this.emitter = emitter;
    }

    public Running(SseEmitter emitter,boolean control) {
        this.emitter = emitter;
        this.control = control;
    }
    public Running(FluxSink<Payload> emitter) {
        this.flux = emitter;
    }

    public String doing() {
        synchronized (this){
            // The lock keeps id, counter and map updates atomic with the synchronized done() and
            // complete().
            this.current = Core.genNuid();
            times++;
            tasks.put(current, new Tasking(1));
            if (this.emitter != null) {
                // When the SSE connection completes, end() clears the counter and marks every task
                // 0.
                emitter.onCompletion(()-> this.end());
            }
            // The shared payload is re-tagged with the new id, so content published afterwards
            // belongs to this task.
            payload.setTask_id(current).now().doing();
            return current;
        }
    }

    public synchronized void done(String task) {
        // Unknown ids are ignored; a second done() on the same id also does nothing, because its
        // status is no longer 1, so the counter cannot drop twice.
        if (!tasks.containsKey(task)) return;
        Tasking old = tasks.get(task);
        if (tasks.containsKey(task) && old.getStatus() == 1) {
            times--;
            old.setStatus(4);
            // Called after each finished task; only the last one actually closes the channel.
            complete();
        }
    }

    public void end() {
        times = 0;
        // Status 0 leaves no task at 4, so any later complete() fails its check and cannot close
        // the channel a second time.
        tasks.forEach((k,v)-> v.setStatus(0));
    }

    public SseEmitter getEmitter(){
        return this.emitter;
    }

    public void publish(Payload payload) {
        String task = payload.getTask_id();
        // Empty payloads are dropped; the task id must be a key in tasks, since the failure
        // branches dereference its entry.
        if (payload.empty()) return;
        if (emitter != null) { // SSE 发送
            try {
                emitter.send(SseEmitter.event()
                        .id(Core.genNuid())
                        .name("message")
                        .data(Json.toJson(payload), MediaType.TEXT_PLAIN));
            } catch (Exception e) {
                // A failed send marks the task 3, which blocks complete(), and ends the emitter
                // with the error.
                tasks.get(task).setStatus(3);
                emitter.completeWithError(e);
            }
        }
        if (flux != null) { // Mono/Flux 发送
            try {
                flux.next(payload);
            } catch (IllegalStateException ignored) {
                // An IllegalStateException from next marks the task 3 the same way.
                tasks.get(task).setStatus(3);
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public synchronized boolean isComplete() {
        return times == 0 && control && Collections.count(tasks,(k,v)-> v.getStatus() != 4) == 0;
    }

    public synchronized void complete() {
        // Example: two tasks opened and one done leaves times at 1, so nothing closes; the second
        // done gives times 0 with both at status 4, so the channel completes.
        if (times == 0 && control && Collections.count(tasks,(k,v)-> v.getStatus() != 4) == 0) {
            try {
                if(this.emitter != null){
                    emitter.complete();
                    end();
                }
                if(this.flux != null) {
                    flux.complete();
                    end();
                }
            } catch (Exception e) {
                System.err.println("完成响应时发生错误: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public Running addResult(Receipt<Object> result) {
        Tasking task = tasks.get(current);
        if(task != null)
            task.setResult(result);
        return this;
    }
    public Running addResult(String task,Receipt<Object> result) {
        Tasking ta = tasks.get(task);
        if(ta != null)
            ta.setResult(result);
        return this;
    }
    public Receipt getResult(String task) {
        Tasking ta = tasks.get(task);
        if(ta != null)
            return ta.getResult();
        // An unknown id gets a failed Receipt rather than null.
        return new Receipt(false,"task不存在[0300]");
    }

    public boolean isControl() {
        return control;
    }

    public Running setControl(boolean control) {
        this.control = control;
        return this;
    }


    public void setEmitter(SseEmitter emitter) {
        this.emitter = emitter;
    }

    public boolean getControl(){
        return control;
    }

    public Record getReceived() {
        // With no current id HashMap.get(null) finds nothing, so this returns null.
        var task = tasks.get(current);
        return task != null ? task.getReceived() : null;
    }
    public Record getReceived(String task) {
        // Unlike the overload, the id must exist here, since the entry is dereferenced directly.
        return  tasks.get(task).getReceived();
    }

    public void setReceived(String task, Record received) {
        tasks.get(task).setReceived(received);
        // Only the current task mirrors its text into the payload; this path reads a whole
        // message, while rev() reads streamed deltas.
        if(current.equals(task)) {
            if (payload == null) payload = new Payload();
            payload.doing().setEvent("message");
            payload.setContent(Core.toString(received.find("choices[0].message.content")));
        }
    }

    public Record rev(String task, JSONObject line) {
        if (!tasks.containsKey(task)) return null;
        // The first chunk for a task creates its Record.
        if(tasks.get(task).getReceived() == null) {
            tasks.get(task).setReceived(new Record());
        }
        // The "$" root makes the built paths match the keys in APPENDS.
        Record ret = mergeChunk(tasks.get(task).getReceived(), line, "$");
        if(current.equals(task)) {
            if (payload == null) payload = new Payload();
            payload.doing().setEvent("message");
            // The merged content is the text accumulated so far, e.g. chunks "He" then "llo" give
            // "Hello" after the second.
            payload.setContent(Core.toString(ret.find("choices[0].delta.content")));
        }
        return ret;
    }

    /**
     * Per path, 1 concatenates a repeated scalar, 2 keeps the first value and 0 replaces it;
     * unlisted paths use the "*" entry.
     */
    protected static final Map<String, Integer> APPENDS = new HashMap<>() {{
        put("*", 1);
        put("$.choices[0].delta.content", 1);
        // Only index 0 of tool_calls is listed, so ids of later tool calls fall back to
        // concatenation.
        put("$.choices[0].delta.tool_calls[0].id", 2);
        // So must the id, object, created and model that every chunk repeats.
        put("$.id", 2);
        put("$.object", 2);
        put("$.created", 2);
        put("$.model", 2);
        put("$.choices[0].delta.tool_calls[0].function", 1);
        put("$.choices[0].delta.tool_calls[0].function.name", 1);
        put("$.choices[0].delta.tool_calls[0].function.arguments", 1);
    }};
    private Record mergeChunk(Record raw, JSONObject line, String father) {
        // Objects recurse, arrays merge by index and scalars are stored or combined by mode.
        line.forEach((k, v) -> {
            Object old = raw.get(k);
            if(v instanceof JSONObject) {
                if(old == null) {
                    old = new Record();
                    raw.put(k, old);
                }
                // The path grows with each key so nested lookups reach the full APPENDS key.
                mergeChunk((Record)old, (JSONObject)v, father + "." + k);
                return;
            }
            if(v instanceof JSONArray list) {
                // The element type is judged only by the first element.
                Object first = list.isEmpty() ? null : list.get(0);
                if(first instanceof JSONObject){
                    if(old == null) {
                        old = new ArrayList<Record>();
                        raw.put(k, old);
                    }
                    // Object arrays merge index by index; a tool_calls[1] in a later chunk adds a
                    // second Record.
                    List<Record> pre = (List<Record>)old;
                    for(int i = 0; i < list.size(); i++) {
                        if(pre.size() <= i) {
                            pre.add(new Record());
                        }
                        mergeChunk(pre.get(i), (JSONObject)list.get(i), father + "." + k + "["+i+"]");
                    }
                }else if(first instanceof JSONArray){
                    System.out.println("Requesting-278");
                }else{
                    // Scalar arrays append new positions and concatenate existing ones as strings,
                    // e.g. ["a"] then ["b","c"] gives ["ab","c"].
                    if(old == null) {
                        old = new ArrayList<Object>();
                        raw.put(k, old);
                    }
                    List<Object> pre = (List<Object>)old;
                    for(int i = 0; i < list.size(); i++) {
                        if(pre.size() <= i) {
                            pre.add(list.get(i));
                        }else{
                            pre.set(i, Core.toString(pre.get(i)) + Core.toString(list.get(i)));
                        }
                    }
                }
                return;
            }
            if(old == null) {
                // The first value keeps its own type; a later mode-1 merge turns it into a string.
                raw.put(k, v);
            }else {
                String key = father + "." + k;
                // With "*" at 1, any path not listed concatenates.
                int append = APPENDS.getOrDefault(key, APPENDS.getOrDefault("*",1));
                switch (append){
                    case 0:
                        raw.put(k, Core.toString(v));
                        break;
                    case 1:
                        raw.put(k, Core.toString(old) + Core.toString(v));
                        break;
                    case 2:
                        // 不处理
                        break;
                    default:
                }
            }
        });
        return raw;
    }

    // 载体
    private Payload payload = new Payload();

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public HashMap<String, Tasking> getTasks() {
        return tasks;
    }

    public void setTasks(HashMap<String, Tasking> tasks) {
        this.tasks = tasks;
    }

    public FluxSink<Payload> getFlux() {
        return flux;
    }

    public String getCurrent() {
        return current;
    }

    public void setFlux(FluxSink<Payload> flux) {
        this.flux = flux;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public Running setData(Object data){
        // Replaces any earlier data, unlike data(), which merges.
        this.getPayload().setData(data);
        this.getPayload().setFormat("data");
        return this;
    }
    public Running data(Object data){
        Record incoming = Record.parse(data);
        // Input that Record.parse cannot read is ignored.
        if(incoming == null) {
            return this;
        }
        Object old = this.getPayload().getData();
        if(old == null) {
            this.getPayload().setData(data);
        }else {
            Record newdata = Record.parse(old);
            // If the old data cannot be parsed it is discarded, and only the incoming fields
            // remain.
            if(newdata == null) newdata = new Record();
            newdata.merge(incoming);
            this.getPayload().setData(newdata);
        }
        return this;
    }

    public Running component(String widget,Object data){
        List<Record> old = this.getPayload().getComponents();
        if(old == null) {
            old = new ArrayList<>();
            this.getPayload().setComponents(old);
        }
        // Widgets accumulate in call order, and the format switches to components.
        old.add(new Record("widget",widget).put("data",data));
        this.getPayload().setFormat("components");
        return this;
    }


    private Object userinfo;

    public Object getUserinfo() {
        return userinfo;
    }

    public Running setUserinfo(Object userinfo) {
        this.userinfo = userinfo;
        return this;
    }


    public static SseEmitter createEmitter(){
        // Long.MAX_VALUE makes the timeout practically unreachable; the override sets
        // text/event-stream with a UTF-8 charset on the response.
        SseEmitter emitter = new SseEmitter(Long.MAX_VALUE) {
            @Override
            protected void extendResponse(ServerHttpResponse output) {
                super.extendResponse(output);
                HttpHeaders headers = output.getHeaders();
                headers.setContentType(new MediaType(MediaType.TEXT_EVENT_STREAM, StandardCharsets.UTF_8));
            }
        };
        // If a timeout does fire, the emitter is completed normally, not with an error.
        emitter.onTimeout(() -> {
            try {
                emitter.complete();
                System.out.println("SSE连接超时自动完成");
            } catch (Exception e) {
                System.err.println("处理超时时发生错误: " + e.getMessage());
                e.printStackTrace();
            }
        });

        emitter.onCompletion(() -> {
            try {
                System.out.println("SSE连接已完成");
            } catch (Exception e) {
                System.err.println("完成时发生错误: " + e.getMessage());
                e.printStackTrace();
            }
        });

        emitter.onError(e -> {
            try {
                // Errors end the emitter with that error.
                emitter.completeWithError(e);
                System.out.println("SSE连接出错：" + e.getMessage());
            } catch (Exception ex) {
                System.err.println("处理错误时发生错误: " + ex.getMessage());
                ex.printStackTrace();
            }
        });
        return emitter;
    }
}
