/*
 * Builds a chat-completion request from the accumulated messages, registered tools and client
 * settings, sends it with OkHttp, and drives the model's reply through an optional callback that
 * can veto or replace each default step. In the streaming path, flux() or stream() create a
 * Running and call handle(), which posts asynchronously, reads "data: " lines and merges each
 * chunk into the Running. When finish_reason is "tool_calls", handle() runs the tool, appends the
 * assistant and tool messages to the shared message list and calls itself again for the next
 * round. call() follows the same rounds synchronously through recursion and returns a Payload,
 * while send() is a separate blocking request that returns the parsed response record. Because
 * messages, tools and the mapping dictionary are instance state that every round changes, one
 * instance carries the whole conversation from request to request.
 */
package com.brinelia.Ai;

import com.alibaba.fastjson2.JSONObject;
import com.brinelia.data.Receipt;
import com.brinelia.lang.Collections;
import com.brinelia.lang.Core;
import com.brinelia.lang.Json;
import com.brinelia.lang.Strings;
import com.brinelia.lang.func.Func5;
import com.brinelia.lang.func.Tuple2;
import com.brinelia.net.http.HttpClient;
import com.brinelia.net.http.HttpHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import reactor.core.publisher.Flux;

/**
 * AI请求处理类，用于处理与AI服务提供商的交互
 * 支持流式响应和同步调用，提供丰富的回调和控制机制
 * 该类封装了与AI服务提供商（如OpenAI、通义千问等）交互的底层逻辑，
 * 包括请求构建、流式响应处理、工具调用管理、错误处理等功能
 */
public class Requesting {
    // AI客户端实例，包含API密钥、URL等连接信息
    private final ChatClient client;
    
    /**
     * Returns the value set by setUserInfo; flux() and stream() copy it into each new Running, but
     * call() builds its Running without it.
     */
    public Object getUserinfo() {
        return userinfo;
    }
    
    // 存储用户信息的对象
    private Object userinfo;
    
    /**
     * Exposes the event hook; handle() and call() check it for null before each event and publish
     * default payloads themselves when it is absent.
     */
    public Func5<CallbackEvent, Object, Running, Requesting,NextResult> getCallback() {
        return callback;
    }
    
    // 回调函数，用于处理请求过程中的各种事件 -> object:param,  running:job, Requesting:sender,return:command
    // 该回调函数在请求处理的不同阶段被触发，允许调用者自定义处理逻辑
    private Func5<CallbackEvent,Object,Running,Requesting,NextResult> callback;

    /*
    * 消息输入列表
    * */
    public List<InputMessage> getMessages() {
        // Returns the live list, not a copy: tool rounds and stop handling append to it, so after
        // a request it holds the grown conversation, and a later request on this instance resends
        // all of it.
        return messages;
    }

            
    // 可调用的工具列表，用于处理AI请求中的工具调用
    /**
     * 可被AI调用的工具列表
     * 存储可以在AI对话过程中被调用的外部功能或服务
     */
    private final List<FunctionCalling> tools = new ArrayList<>();

    /*
    * 数据字典
    * */
    private final com.brinelia.data.Record dic = new com.brinelia.data.Record();

    /**
     * Returns the live tool list; body() and send() serialise every entry into the tools array,
     * and callTools() and getFunctionCalling() search it by name.
     */
    public List<FunctionCalling> getTools() {
        return tools;
    }



    // 是否开启调试模式，开启后会输出详细的请求和响应信息
    /**
     * 调试模式开关
     * 开启后会输出详细的请求和响应信息，便于开发调试
     */
    private boolean isDebug = false;
    public boolean isDebug(){
        return isDebug;
    }

    /*
    * 开启日志打印，打印AI回复信息
    * */
    public Requesting setDebug(boolean debug){
        // Debug output goes through print() to stdout; in handle() and call() it also makes extra
        // Tool and Receipt payloads about each tool invocation get published to the consumer.
        this.isDebug = debug;
        return this;
    }

    /*
    * 控制信号
    * */
    private int control = 0;
    public ChatClient getClient() {
        return client;
    }

    /**
     * Passed unchanged to client.getOkClient() in every path and to HttpClient.timeout() in
     * call(); 0 is the initial value and is forwarded as is.
     */
    private int timeout = 0;
    /*
    * 设置请求超时时间
    * */
    public Requesting timeout(int timeout){
        this.timeout = timeout;
        return this;
    }

    /**
     * AI消息列表
     * 存储与AI模型交互的所有消息，包括用户输入和AI回复
     */
    private final List<InputMessage> messages = new ArrayList<>();

    /**
     * Only the client is fixed at construction; messages, tools, the mapping dictionary and the
     * callback are added later through the chained setters and kept for every later request on
     * this instance.
     */
    public Requesting(ChatClient client){
        this.client = client;
    }

    /*
    * 添加消息
    * */
    public Requesting message(String message){
        // InputMessage.of turns the string into zero or more messages; a null result adds nothing.
        List<InputMessage> msg = InputMessage.of(message);
        if(msg!=null)messages.addAll(msg);
        return this;
    }

    /**
     * 添加名字-值映射
     */
    public Requesting mapping(com.brinelia.data.Record dic){
        // Merges into the existing dictionary instead of replacing it, so repeated calls
        // accumulate; setDic() clears it first. The dictionary feeds Strings.mapping for data
        // values in body(), and for the URL and header values only in handle(); send() maps none
        // of them.
        this.dic.merge(dic);
        return this;
    }

    /*
    * 添加消息
    * */
    public Requesting message(InputMessage... message){
        // A null array and null entries are both skipped, so this overload never adds null to the
        // message list.
        if(message==null) return this;
        for(InputMessage msg: message){
            if(msg!=null) messages.add(msg);
        }
        return this;
    }
    /*
    * 添加消息
    * */
    public Requesting message(List<InputMessage> list){
        // Same null handling as the array overload: a null list or null entries are ignored.
        if(list==null) return this;
        for(InputMessage msg:list){
            if(msg!=null) messages.add(msg);
        }
        return this;
    }
    /*
    * 添加消息
    * */
    public Requesting message(String role, String content){
        // Unlike the other overloads, this one wraps role and content without any null check.
        messages.add(new InputMessage(role,content));
        return this;
    }

    /*
    * 注册函数
    * */
    public Requesting tool(FunctionCalling... function){
        // Tools are appended without any check on their names; callTools() and
        // getFunctionCalling() both search with Collections.first, so the order of registration
        // decides which of two same-named tools is found.
        if(function == null) return this;
        for(FunctionCalling f:function){
            if(f!=null) tools.add(f);
        }
        return this;
    }

    /*
    * 注册函数
    * */
    public Requesting tool(List<FunctionCalling> function){
        if(function == null) return this;
        for(FunctionCalling f:function){
            if(f==null) continue;
            tools.add(f);
        }
        return this;
    }

    /**
     * 构造请求体数据
     * @param stream 是否使用流式响应
     * @return 构造好的请求数据记录
     */
    private com.brinelia.data.Record body(boolean stream){
        // 构造请求数据
        com.brinelia.data.Record data = new com.brinelia.data.Record();

        // 添加自定义数据字段
        if(client.getData() != null){
            // Client data is copied first, with each value passed through Strings.mapping and the
            // dictionary, so model, stream and messages written after it override any same-named
            // key from client data.
            client.getData().forEach((k,v) -> data.put(Core.toString(k),Strings.mapping(Core.toString(v),dic)));
        }
        data.put("model", client.getModel());
        data.put("stream",stream);
        // The message list is put in by reference, so the body reflects the history as it is when
        // the record is turned into a string.
        data.put("messages",messages);

        if(!tools.isEmpty()){
            // Each tool becomes an object with its type and a function field taken from
            // FunctionCalling.value(); a null entry maps to null.
            data.put("tools", Collections.select(tools,x -> {
                if(x == null) return null;
                return new com.brinelia.data.Record("type",x.getType())
                        .put("function",x.value());
            }));
        }
        return data;
    }

    /**
     * 创建响应流
     * 使用Reactor库创建一个Flux流，用于处理异步数据流
     * 该方法通过handle方法处理请求，并返回一个可以订阅的流
     * @return 创建的响应流(Flux<Payload>)
     */
    public Flux<Payload> flux() {
        // 使用Flux.create创建响应流，em参数是FluxSink，用于发射数据
        return Flux.create(em -> {
            // 初始化运行状态，设置用户信息
            Running running = new Running(em).setUserinfo(userinfo);
            
            // 如果设置了control参数，则应用到运行状态中
            if(this.control!=0){
                // control is 1 for true, -1 for false and 0 for no override; for example
                // setControl(false) on this instance stores -1, so Running gets false here, while
                // 0 leaves Running's own setting.
                running.setControl(this.control== 1);
            }
            // 处理请求
            handle(running);
        });
    }

    /**
     * 创建SSE(Server-Sent Events)响应流
     * 该方法创建一个新的SSE发射器并返回，是流式响应的入口方法
     * SSE是一种服务器推送技术，允许服务器主动向客户端发送数据
     * @return SSE发射器实例
     */
    public SseEmitter stream() {
        // Passing null makes the other overload build and configure its own emitter.
        return stream(null);
    }

    /**
     * @param emitter SSE发射器实例
     * @return SSE发射器实例
     */
    public SseEmitter stream(SseEmitter emitter) {
        // An emitter created here belongs to this call, so Running is given control of it (true);
        // an emitter supplied by the caller gets false. An explicit setControl on this instance
        // then overrides either choice.
        Running running = new Running().setUserinfo(userinfo);
        if(emitter==null){
            emitter = createEmitter();
            running.setControl(true);
        }
        else
        {
            running.setControl(false);
        }

        if(this.control!=0){
            running.setControl(this.control== 1);
        }
        running.setEmitter(emitter);
        // handle() runs the Request callback and enqueues the HTTP call without waiting for it, so
        // the emitter is returned before any model event is sent.
        handle(running);
        return emitter;
    }



    /**
     * 处理AI模型的流式响应
     * @param running 运行状态对象，包含请求的上下文信息
     */
    private void handle(Running running) {

        // Always builds a streaming body; a tool round calls handle() again with the same Running,
        // so each round re-reads the message list, which has grown by then.
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        com.brinelia.data.Record data_body = body(true);

        // 构造JSON请求体
        RequestBody body = RequestBody.create(data_body.toString(), mediaType);

        // 构造请求
        Request.Builder request = new Request.Builder()
                .url(Strings.mapping(client.getUrl(),dic)) // 设置请求的URL
                .post(body)
                .addHeader("Content-Type", "application/json"); // 指定Content-Type头

        // Always uses the Bearer form here, unlike send(), which sends the bare key for QianWen
        // and ZHIPU.
        if(Strings.hasValue(client.getApiKey())){
            request.addHeader("Authorization","Bearer " + client.getApiKey());
        }

        // 添加自定义的HTTP头
        if(client.getHeaders() != null){
            // Header values go through dictionary mapping and then HttpHelper.encode; OkHttp's
            // addHeader keeps earlier values, so a custom Content-Type or Authorization is sent
            // next to the ones added above rather than replacing them.
            client.getHeaders().forEach((k,v) -> request.addHeader(Core.toString(k), HttpHelper.encode(Strings.mapping(Core.toString(v),dic))));
        }
        // Inside the anonymous Callback, this refers to the Callback, so me keeps the Requesting
        // to pass as the sender argument.
        Requesting me = this;

        // 如果请求前触发了回调事件，则根据返回结果决定是否继续执行
        if(this.callback!=null){
            try {
                // The Request event receives the raw client headers, before mapping, and the body
                // record; the RequestBody string was already built above, so changes the callback
                // makes to data here do not reach the request.
                NextResult ret = callback.invoke(CallbackEvent.Request,new com.brinelia.data.Record("header",client.getHeaders()).put("data",data_body),running,this);
                // Skip, Break or Exit cancel the request: running.complete() is called and no task
                // is started, so finish() and the End event never run for it.
                if(ret == NextResult.Skip || ret == NextResult.Break || ret == NextResult.Exit){
                    running.complete();
                    return;
                }
            } catch (Exception e) {
                // A callback exception is rethrown unchecked to whoever called handle(), which for
                // flux() is inside Flux.create.
                throw new RuntimeException(e);
            }
        }

        // Each round opens its own task id; the id is tagged on every payload of this round and
        // later closed through done() or finish().
        String task = running.doing();
        print( task + ":" + data_body);
        // enqueue returns at once; onFailure or onResponse later runs on an OkHttp thread, and the
        // callback fields are read from there.
        client.getOkClient(timeout).newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // With a callback, Default publishes a 500 error and closes the task, Break or
                // Exit only close it, and any other result leaves the task open. done() is called
                // directly, not finish(), so End and complete() are not triggered on a transport
                // failure.
                if(callback!=null){
                    try {
                        NextResult ret = callback.invoke(CallbackEvent.Error,new com.brinelia.data.Record("type","http").put("message",e.getMessage()).put("exception",e),running,me);
                        if(ret == NextResult.Default) {
                            // 发射默认错误消息
                            running.publish(Payload.create(500, e.getMessage()).setTask(task).setEvent(CallbackEvent.Error));
                            // 标记任务完成
                            running.done(task);
                            e.printStackTrace();
                        }
                        if(ret == NextResult.Break || ret == NextResult.Exit){
                            // 标记任务完成
                            running.done(task);
                        }
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
                else {
                    // 发射默认错误消息
                    running.publish(Payload.create(500, "请求失败: " + e.getMessage()).setTask(task).setEvent(CallbackEvent.Error));
                    // 标记任务完成
                    running.done(task);
                    e.printStackTrace();
                }
            }
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        // Try-with-resources closes the body when reading stops, including on
                        // break or return out of the loop.
                        try (ResponseBody responseBody = response.body()) {
                            if (responseBody != null) {
                            BufferedSource source = responseBody.source();
                            String line;
                            // Starts an empty accumulator for this task; rev() merges each parsed
                            // chunk into it and returns the merged record used by the branches
                            // below.
                            running.setReceived(task,new com.brinelia.data.Record());
                            while (!source.exhausted()) {
                                // readUtf8Line returns null at the end of the source; hasValue
                                // covers that, and any line without the "data: " prefix, such as
                                // blank separators, is skipped.
                                line = source.readUtf8Line();
                                // 处理事件流
                                if (!Strings.hasValue(line) || !line.startsWith("data: ")) continue;
                                // Removes the six-character "data: " prefix; for example "data:
                                // [DONE]" becomes "[DONE]" and ends the read loop.
                                line = line.substring(6).trim();
                                if ("[DONE]".equals(line)) {
                                    break;
                                }
                                print( task + ":" + line);
                                JSONObject result = JSONObject.parseObject(line);
                                com.brinelia.data.Record received = running.rev(task,result);
                                // A chunk with an empty choices list, such as a usage-only last
                                // chunk, is merged above and has nothing more to handle.
                                if (result.getJSONArray("choices").isEmpty()) continue;
                                // Only the first choice is examined; a chunk with no finish_reason
                                // is an ordinary content chunk and goes to the else branch near
                                // the end of the loop.
                                JSONObject choices = result.getJSONArray("choices").getJSONObject(0);
                                String reason = choices.getString("finish_reason");
                                if (Strings.hasValue(reason)) {
                                    switch (reason) {
                                        case "stop" -> {
                                            if (callback != null) {
                                                // The assistant reply is taken from the payload
                                                // Running has built from the chunks and appended to
                                                // history before the Message event, so a later
                                                // request includes it; in the branch without a
                                                // callback, no such append happens.
                                                InputMessage lastest = new InputMessage("assistant", running.getPayload().getContent());
                                                message(lastest);
                                                callback.invoke(CallbackEvent.Message, lastest, running, me);
                                                NextResult ret = callback.invoke(CallbackEvent.Stop, null, running, me);
                                                if (ret == NextResult.Default) {
                                                    running.publish(running.getPayload().done().setTask(task).setEvent(CallbackEvent.Stop));
                                                }
                                                // Exit or Break finish the task and return at once;
                                                // otherwise the arrow case does not fall through,
                                                // and the loop goes on until [DONE] or the end of
                                                // the stream.
                                                if (ret == NextResult.Exit || ret == NextResult.Break) {
                                                    finish(task, running, response);
                                                    return;
                                                }
                                            } else {
                                                running.publish(running.getPayload().done().setTask(task).setEvent(CallbackEvent.Stop));
                                            }
                                        }
                                        case "tool_calls" -> {
                                            // The tool name, arguments and call id are read from
                                            // the merged record under delta, only at index 0, so
                                            // only the first tool call in the reply is handled.
                                            com.brinelia.data.Record func = com.brinelia.data.Record.parse(running.getReceived().find("choices[0]/delta/tool_calls[0]/function"));
                                            String call_id = Core.toString(running.getReceived().find("choices[0]/delta/tool_calls[0]/id"));
                                            // getFunctionCalling returns null for a blank or
                                            // unknown name, and the callback then sees function
                                            // set to null.
                                            FunctionCalling calling = getFunctionCalling(func.getString("name"));
                                            func.put("function",calling);
                                            if (callback != null) {
                                                //正常情况下是默认工具请求方式，但是如果需要自定义工具请求，可以在回调函数中处理,如果有工具值会出现
                                                NextResult ret = callback.invoke(CallbackEvent.Tool, func, running, me);
                                                //系统带有默认的处理方式:Default默认(如果直接调用工具，则跳过}),Skip跳过
                                                if (ret == NextResult.Default || ret== NextResult.Keep) {
                                                    Receipt<Object> re;
                                                    if(ret == NextResult.Default){
                                                        //系统默认调用工具
                                                        if(isDebug) running.publish(Payload.create("正在调用" + func.getString("name") + "函数:" + func.getString("arguments")).setTask(task).setEvent(CallbackEvent.Tool));
                                                        re = callTools(running, func.getString("name"), com.brinelia.data.Record.parse(func.getString("arguments")));
                                                    }
                                                    else{
                                                        //用户自己已经请求数据，并加入
                                                        re = running.getResult(task);
                                                    }
                                                    //只有在调用成功的情况下,才提交对话记录
                                                    if(re!=null && re.isSuccess()){
                                                        //做工具反馈，触发事件
                                                        ret = callback.invoke(CallbackEvent.Receipt,re, running, me);
                                                        //Default默认（如果不想继续执行请求，则跳过}）,Skip跳过
                                                        if(ret ==NextResult.Default){

                                                            //提交调用工具的返回和结果给AI
                                                            InputMessage next = new InputMessage(com.brinelia.data.Record.parse(received.find("choices[0].delta")));
                                                            // The assistant message holding the tool call is
                                                            // rebuilt from the merged delta; it and the tool
                                                            // message below are each added to history only if
                                                            // their own Message event returns Default.
                                                            ret = callback.invoke(CallbackEvent.Message,next, running, me);
                                                            if(ret == NextResult.Default){
                                                                //会员默认 请求 + 执行结果 提交给AI
                                                                message(next);
                                                            }

                                                            // The tool result, serialised to JSON, becomes the
                                                            // content of a "tool" message tagged with the tool
                                                            // name and call id, so the next request pairs the
                                                            // result with the model's call.
                                                            next = new InputMessage("tool", Json.toJson(re.getData()), func.getString("name")).setToolCallId(call_id);
                                                            ret = callback.invoke(CallbackEvent.Message,next, running, me);
                                                            if(ret == NextResult.Default){
                                                                //会员默认 请求 + 执行结果 提交给AI
                                                                message(next);
                                                            }

                                                            //记录执行结果
                                                            running.addResult(task,re);
                                                            if(isDebug) running.publish(Payload.create("调用" + func.getString("name") + "函数,反馈:"+ Json.toJson(re.getData())).setTask(task).setEvent(CallbackEvent.Receipt));
                                                            // Enqueues the next round on the same Running under
                                                            // a new task and returns at once; this stream then
                                                            // keeps reading, and the finish() after the loop
                                                            // closes only the current task.
                                                            handle(running);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // A null receipt is replaced with a failed one so
                                                        // the Error event always carries a message.
                                                        if(re==null) re = new Receipt<>(false,"未有事件返回值[0423]");
                                                        ret = callback.invoke(CallbackEvent.Error,new com.brinelia.data.Record("type","http").put("message",re.getMessage()).put("result",re),running,me);
                                                        if(ret == NextResult.Default) running.publish(Payload.create(500, re.getMessage()).setTask(task).setEvent(CallbackEvent.Error));
                                                    }

                                                }
                                                //系统不支持分支控制 Break Exit
                                                // ，直接透传给用户
                                                if(ret==NextResult.Break){
                                                    break;
                                                }
                                                if(ret==NextResult.Exit){
                                                    finish(task, running, response);
                                                    return;
                                                }
                                            } else {
                                                // Without a callback the tool is always run and both
                                                // messages are always appended, whatever the
                                                // receipt's success flag.
                                                if(isDebug) running.publish(Payload.create("正在调用" + func.getString("name") + "函数:" + func.getString("arguments")).setTask(task).setEvent(CallbackEvent.Tool));
                                                Receipt<Object> re = callTools(running, func.getString("name"), com.brinelia.data.Record.parse(func.getString("arguments")));
                                                if(isDebug) running.publish(Payload.create("调用" + func.getString("name") + "函数,反馈:"+ Json.toJson(re.getData())).setTask(task).setEvent(CallbackEvent.Receipt));

                                                //提交调用工具的返回和结果给AI
                                                InputMessage next = new InputMessage(com.brinelia.data.Record.parse(received.find("choices[0].delta")));
                                                //会员默认 请求 + 执行结果 提交给AI
                                                message(next);


                                                next = new InputMessage("tool", Json.toJson(re.getData()), func.getString("name")).setToolCallId(call_id);
                                                //会员默认 请求 + 执行结果 提交给AI
                                                 message(next);

                                                //记录执行结果
                                                running.addResult(task,re);

                                                // Same recursion as the callback path: a new task
                                                // and request while this task stays open until its
                                                // own finish().
                                                handle(running);
                                            }
                                        }
                                    }
                                }else{
                                    if(callback != null){
                                        // Ordinary chunk: Default publishes the accumulated
                                        // payload as a Stream event, Break leaves the read loop so
                                        // the finish() below runs, and Exit finishes and returns
                                        // at once.
                                        NextResult ret = callback.invoke(CallbackEvent.Stream,received,running,me);
                                        if(ret == NextResult.Default) running.publish(running.getPayload().setEvent(CallbackEvent.Stream).setTask(task));
                                        if(ret == NextResult.Break) break;
                                        if(ret == NextResult.Exit) { finish(task,running,response); return; }
                                    }else{
                                        running.publish(running.getPayload().setEvent(CallbackEvent.Stream).setTask(task));
                                    }
                                }
                            }
                            }

                        }catch (Exception e){
                            // A read or parse failure is published as a 500 payload, and execution
                            // still reaches the finish() after this block.
                            e.printStackTrace();
                            running.publish(Payload.create(500,"请求失败: " + e.getMessage()).setTask(task).setEvent(CallbackEvent.Error));
                        }
                    } else {
                        // For a non-2xx status the body text is wrapped with the code, for example
                        // a 401 with body "x" gives 401[x], and passed to the Error callback under
                        // html.
                        String html = response.code()+"["+(response.body().string())+"]";
                        print( html);
                        if(callback != null){
                            NextResult ret = callback.invoke(CallbackEvent.Error,new com.brinelia.data.Record("type","response").put("code",response.code()).put("html",html).put("message",response.message()),running,me);
                            if(ret == NextResult.Default) running.publish(Payload.create(500, "请求失败:[" + response.code()+ "]"+ response.message()).setTask(task).setEvent(CallbackEvent.Error));
                        }else{
                            running.publish(Payload.create(500, "请求失败:[" + response.code()+ "]"+ response.message()).setTask(task).setEvent(CallbackEvent.Error));
                        }
                    }
                    // Common end for a successful read and for an error status: closes this task
                    // and the response.
                    finish(task,running,response);
                }catch (Exception e){
                    // An exception escaping the blocks above closes the response here without
                    // reaching finish(), so this task stays open.
                    e.printStackTrace();
                    response.close();
                }
            }
        });
    }

    /**
     * 同步调用
     */
    public Payload call(){
        // No emitter or flux sink is attached, and userinfo is not copied in this path.
        Running running = new Running();
        if(this.control!=0){
            running.setControl(this.control== 1);
        }
        return call(running);
    }
    /**
     * 同步调用AI服务
     * 该方法通过POST请求向AI服务提供商发送请求，并处理响应结果
     * @param running 运行状态对象，用于跟踪请求的执行状态
     * @return Payload对象，包含AI响应的详细信息
     */
    private Payload call(Running running){
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // Non-streaming body; here the dictionary maps only the data values, while the URL and
        // headers below are sent as given.
        com.brinelia.data.Record data_body = body(false);
        com.brinelia.data.Record data_header = new com.brinelia.data.Record();
        if(Strings.hasValue(client.getApiKey())) data_header.put("Authorization","Bearer " + client.getApiKey());
        // 添加自定义HTTP头
        if(client.getHeaders() != null){
            client.getHeaders().forEach((k,v) -> data_header.put(Core.toString(k),Core.toString(v)));
        }

        if(this.callback!=null){
            try {
                // Same Request gate as handle(): Skip, Break or Exit complete the Running and
                // return its current payload without sending anything.
                NextResult ret = callback.invoke(CallbackEvent.Request,new com.brinelia.data.Record("header",client.getHeaders()).put("data",data_body),running,this);
                if(ret == NextResult.Skip || ret == NextResult.Break || ret == NextResult.Exit){
                    running.complete();
                    return running.getPayload();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        String task = running.doing();
        print( task + ":" + data_body);
        // Blocking POST on the caller's thread; the Receipt holds the response text on success and
        // the failure data otherwise.
        Receipt<String> result = HttpClient.build(client.getOkClient(timeout))
                .url(client.getUrl())
                .timeout(timeout)
                .data(data_body)
                .header(data_header)
                .json();
        try {
            if (!result.isSuccess()) {
                Payload error = Payload.create(500, "请求失败:"+result.getData()).setTask(task).setEvent(CallbackEvent.Error);
                if (callback != null) {
                    NextResult ret = callback.invoke(CallbackEvent.Error, new com.brinelia.data.Record("type", "http").put("message", result.getData()), running, this);
                    if (ret == NextResult.Default)
                        running.publish(error);
                } else {
                    running.publish(error);
                }
                // A Running made by call() has no emitter or flux, so the error is returned.
                finish(task, running, null);
                return error;
            } else {
                // The whole response is stored once as this task's received record, and choices[0]
                // is then read directly from the JSON.
                JSONObject json = JSONObject.parseObject(result.getData());
                com.brinelia.data.Record received = json.toJavaObject(com.brinelia.data.Record.class);
                running.setReceived(task,received);

                // A missing or empty choices array throws here; the catch at the end then returns
                // a 500 payload without calling finish().
                JSONObject choices = json.getJSONArray("choices").getJSONObject(0);
                String reason = choices.getString("finish_reason");
                if (Strings.hasValue(reason)) {
                    switch (reason) {
                        case "stop" -> {
                            if (callback != null) {
                                // As in the streaming path, only the callback branch appends the
                                // assistant reply to history.
                                InputMessage lastest = new InputMessage("assistant", running.getPayload().getContent());
                                message(lastest);
                                callback.invoke(CallbackEvent.Message, lastest, running, this);
                                NextResult ret = callback.invoke(CallbackEvent.Stop, null, running, this);
                                if (ret == NextResult.Default) {
                                    running.publish(running.getPayload().done().setTask(task).setEvent(CallbackEvent.Stop));
                                }
                                // Exit or Break finish the task and return the final payload at
                                // once; any other result falls to the common finish() at the end.
                                if (ret == NextResult.Exit || ret == NextResult.Break) {
                                    finish(task, running, null);
                                    return running.getPayload().done().setTask(task).setEvent(CallbackEvent.Stop);
                                }
                            } else {
                                running.publish(running.getPayload().done().setTask(task).setEvent(CallbackEvent.Stop));
                            }
                        } case "tool_calls" -> {
                            // Paths use message instead of delta because a non-streamed reply
                            // carries the complete assistant message; only the first tool call is
                            // read.
                            com.brinelia.data.Record func = com.brinelia.data.Record.parse(running.getReceived().find("choices[0]/message/tool_calls[0]/function"));
                            String call_id = Core.toString(running.getReceived().find("choices[0]/message/tool_calls[0]/id"));
                            if (callback != null) {
                                //正常情况下是默认工具请求方式，但是如果需要自定义工具请求，可以在回调函数中处理,如果有工具值会出现
                                func.put("function",this.getFunctionCalling(func.getString("name")));
                                NextResult ret = callback.invoke(CallbackEvent.Tool, func, running, this);
                                //系统带有默认的处理方式:Default默认(如果直接调用工具，则跳过}),Skip跳过
                                if (ret == NextResult.Default || ret== NextResult.Keep) {
                                    Receipt<Object> re;
                                    // Default runs the tool; Keep reads back the receipt the
                                    // callback stored for this task.
                                    if(ret == NextResult.Default){
                                        //系统默认调用工具
                                        if(isDebug) running.publish(Payload.create("正在调用" + func.getString("name") + "函数:" + func.getString("arguments")).setTask(task).setEvent(CallbackEvent.Tool));
                                        re = callTools(running, func.getString("name"), com.brinelia.data.Record.parse(func.getString("arguments")));
                                    }
                                    else{
                                        //用户自己已经请求数据，并加入
                                        re = running.getResult(task);
                                    }
                                    //只有在调用成功的情况下,才提交对话记录
                                    if(re!=null && re.isSuccess()){
                                        //做工具反馈，触发事件
                                        ret = callback.invoke(CallbackEvent.Receipt,re, running, this);
                                        //Default默认（如果不想继续执行请求，则跳过}）,Skip跳过
                                        if(ret ==NextResult.Default){

                                            //提交调用工具的返回和结果给AI
                                            InputMessage next = new InputMessage(com.brinelia.data.Record.parse(received.find("choices[0].message")));
                                            ret = callback.invoke(CallbackEvent.Message,next, running, this);
                                            if(ret == NextResult.Default){
                                                //会员默认 请求 + 执行结果 提交给AI
                                                message(next);
                                            }

                                            next = new InputMessage("tool", Json.toJson(re.getData()), func.getString("name")).setToolCallId(call_id);
                                            ret = callback.invoke(CallbackEvent.Message,next, running, this);
                                            if(ret == NextResult.Default){
                                                //会员默认 请求 + 执行结果 提交给AI
                                                message(next);
                                            }

                                            //记录执行结果
                                            running.addResult(task,re);
                                            if(isDebug) running.publish(Payload.create("调用" + func.getString("name") + "函数,反馈:"+ Json.toJson(re.getData())).setTask(task).setEvent(CallbackEvent.Receipt));
                                            // In the synchronous path, a tool call returns the
                                            // payload of a fresh call with the extended message
                                            // history; the current task is closed after it, so
                                            // End comes once, after Stop.
                                            Payload answer = call(running);
                                            finish(task,running,null);
                                            return answer;
                                        }
                                    }
                                    else
                                    {
                                        // A null receipt is turned into a failed one so the Error
                                        // event has a message to report.
                                        if(re==null) re = new Receipt<>(false,"未有事件返回值[0423]");
                                        ret = callback.invoke(CallbackEvent.Error,new com.brinelia.data.Record("type","http").put("message",re.getMessage()).put("result",re),running,this);
                                        if(ret == NextResult.Default) running.publish(Payload.create(500, re.getMessage()).setTask(task).setEvent(CallbackEvent.Error));
                                    }
                                }
                                //系统不支持分支控制 Break Exit，直接透传给用户
                                if(ret==NextResult.Break){
                                    break;
                                }
                                if(ret==NextResult.Exit){
                                    finish(task, running, null);
                                    // Exit returns the payload marked done with a Stop event after
                                    // closing the task.
                                    return running.getPayload().done().setTask(task).setEvent(CallbackEvent.Stop);
                                }
                            } else {
                                if(isDebug) running.publish(Payload.create("正在调用" + func.getString("name") + "函数:" + func.getString("arguments")).setTask(task).setEvent(CallbackEvent.Tool));
                                // Without a callback the tool runs and both messages are appended
                                // whatever the receipt's success flag, then the nested call's
                                // payload is returned.
                                Receipt<Object> re = callTools(running, func.getString("name"), com.brinelia.data.Record.parse(func.getString("arguments")));
                                if(isDebug) running.publish(Payload.create("调用" + func.getString("name") + "函数,反馈:"+ Json.toJson(re.getData())).setTask(task).setEvent(CallbackEvent.Receipt));

                                //提交调用工具的返回和结果给AI
                                InputMessage next = new InputMessage(com.brinelia.data.Record.parse(received.find("choices[0].message")));
                                //会员默认 请求 + 执行结果 提交给AI
                                message(next);

                                next = new InputMessage("tool", Json.toJson(re.getData()), func.getString("name")).setToolCallId(call_id);
                                //会员默认 请求 + 执行结果 提交给AI
                                message(next);

                                //记录执行结果
                                running.addResult(task,re);
                                // The nested call opens its own task on the same Running; this
                                // task is finished only after it returns, so this task's End check
                                // comes last.
                                Payload answer = call(running);
                                finish(task,running,null);
                                return answer;
                            }
                        }
                    }
                }else{
                    // No finish_reason: without a callback the payload is published as a Stream
                    // event and control reaches the final finish().
                    if(callback == null){
                        running.publish(running.getPayload().setEvent(CallbackEvent.Stream).setTask(task));
                    }else{
                        NextResult ret = callback.invoke(CallbackEvent.Stream,received,running,this);
                        if(ret == NextResult.Default) running.publish(running.getPayload().setEvent(CallbackEvent.Stream).setTask(task));
                        // Break returns without finish(), so this task stays open.
                        if(ret == NextResult.Break) return running.getPayload().done().setTask(task).setEvent(CallbackEvent.Stream);
                        if(ret == NextResult.Exit) { finish(task,running,null); return running.getPayload().done().setTask(task).setEvent(CallbackEvent.Stop); }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // An exception returns an error payload directly, without publishing it and without
            // finish().
            return Payload.create(500,"请求失败:" + e.getMessage()).setTask(task).setEvent(CallbackEvent.Error);
        }
        finish(task, running, null);
        // Normal end: closes the task and returns the accumulated payload marked done with a Stop
        // event.
        return running.getPayload().done().setTask(task).setEvent(CallbackEvent.Stop);
    }

    /**
     * 完成任务并处理相关资源
     * 线程同步方法，确保在任务完成时能安全地处理所有相关资源
     * 注意：该方法不应该抛出异常，以确保异步环境中的稳定性
     * @param task 任务标识
     * @param running 运行状态对象
     * @param response HTTP响应对象，可能为null
     */
    private synchronized void finish(String task, Running running, Response response) {
        // Synchronized on this instance so rounds finishing on different OkHttp threads do not
        // interleave done() and complete(). End fires only when isComplete() is true, a Break or
        // Exit result from End prevents complete(), and every failure here is printed and never
        // thrown.
        try {
            // 标记任务为完成状态
            running.done(task);

            // 处理回调逻辑
            if(callback != null && running.isComplete()) {
                try {
                    NextResult ret = callback.invoke(CallbackEvent.End, null, running, this);
                    if (ret != NextResult.Break && ret != NextResult.Exit) {
                        // 安全地完成运行状态
                        try {
                            running.complete();
                        } catch (Exception e) {
                            System.err.println("在完成响应流时发生错误: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    System.err.println("在执行回调时发生错误: " + e.getMessage());
                    e.printStackTrace();
                }
            } else if(running.isComplete()) {
                // 安全地完成运行状态
                try {
                    running.complete();
                } catch (Exception e) {
                    System.err.println("在完成响应流时发生错误: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // 安全地关闭HTTP响应
            if(response != null) {
                try{
                    // The response is null in the synchronous path, which has no OkHttp Response
                    // to close.
                    response.close();
                } catch (Exception e) {
                    System.err.println("关闭HTTP响应时发生错误: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            System.err.println("在完成任务处理时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置事件回调函数
     * @param callback 事件回调函数，用于处理请求过程中的各种事件
     * @return 当前Requesting实例，支持链式调用
     */
    public Requesting callback(Func5<CallbackEvent, Object, Running, Requesting, NextResult> callback) {
            // Replaces any earlier callback; null restores the default publishing in every branch.
            this.callback = callback;
            return this;
        }

    /**
     * 创建并返回一个SSE Emitter实例
     * 该方法配置了SSE连接的超时时间、完成和超时事件的处理逻辑
     * 并设置了HTTP响应头以确保正确的内容类型和字符编码
     * @return 配置好的SseEmitter实例
     */
    public static SseEmitter createEmitter() {
            //创建一个超时时间很长（Long.MAX_VALUE，表示永不超时）的SseEmitter对象。
            SseEmitter emitter = new SseEmitter(Long.MAX_VALUE) {
                // Sets Content-Type to text/event-stream with UTF-8 on the response before events
                // are written.
                @Override
                @Autowired
                protected void extendResponse(ServerHttpResponse output) {
                    super.extendResponse(output);
                    // 设置HTTP响应头的Content-Type为text/event-stream，并指定字符编码为UTF-8。
                    // 这是SSE协议的要求
                    HttpHeaders headers = output.getHeaders();
                    headers.setContentType(new org.springframework.http.MediaType(org.springframework.http.MediaType.TEXT_EVENT_STREAM, StandardCharsets.UTF_8));

                }
            };

        //为SseEmitter对象设置超时回调函数，当请求超时时，会调用complete()方法，
        //通知SseEmitter结束发送消息。
        emitter.onTimeout(emitter::complete);
            //为SseEmitter对象设置完成回调函数，当请求完成时，会执行指定的Runnable
        emitter.onCompletion(() -> {

        });
        // stream() passes this emitter to Running, which sends the events.
        return emitter;
    }

    /**
     * 调用工具函数
     * @param running 运行状态对象
     * @param name 要调用的工具名称
     * @param param 传递给工具函数的参数
     * @return 工具函数的执行结果
     */
    private Receipt<Object> callTools(Running running,String name,com.brinelia.data.Record param){
        //查找匹配的工具
        Tuple2<Boolean,FunctionCalling> ret = Collections.first(tools,x -> name.equals(x.getName()));
        // An unknown name gives a failed receipt instead of an exception; otherwise the Running is
        // put into the argument record under the key "running" before the tool is invoked.
        if(!ret.item1) return new Receipt<Object>(false,"执行函数没有找到[0330]");
        return ret.item2.invoke(param.put("running",running));
    }

    /**
     * 获取工具的定义
     */
    public FunctionCalling getFunctionCalling(String name){
        // A blank name returns null without searching the tools.
        if(Strings.isBlank(name)) return null;
        Tuple2<Boolean,FunctionCalling> ret = Collections.first(tools,x -> name.equals(x.getName()));
        if(ret.item1) {
            return ret.item2;
        }
        return null;
    }

    /**
     * 发送同步请求
     * 设置 stream=false 来获取完整响应
     * 
     * @return Receipt<com.brinelia.data.Record> 包含AI响应的完整数据结构
     */
    public Receipt<com.brinelia.data.Record> send() {
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        
        // Unlike body(), client data values are copied as plain strings without dictionary
        // mapping, and client settings are added only for keys not already present.
        com.brinelia.data.Record requestData = new com.brinelia.data.Record();
        if(client.getData() != null){
            client.getData().forEach((k,v) -> requestData.put(Core.toString(k),Core.toString(v)));
        }
        requestData.put("model", client.getModel());
        requestData.put("stream",false);

        requestData.put("messages",messages);

        // 添加工具定义支持
        if(!tools.isEmpty()){
            requestData.put("tools", Collections.select(tools,x -> new com.brinelia.data.Record("type",x.getType()).put("function",x.value()))
            );
        }
        if(client.getSettings()!=null && !client.getSettings().isEmpty()){
            
            client.getSettings().forEach((k,v)->{
                if(!requestData.containsKey(k)){
                    requestData.put(k,v);
                }
            });
        }
        
        String requestBody = requestData.toString();
        print("Request body: " + requestBody);
        
        RequestBody body = RequestBody.create(requestBody, mediaType);
        Request.Builder request = new Request.Builder()
                .url(client.getUrl())
                .post(body)
                .addHeader("Content-Type", "application/json");

        if(Strings.hasValue(client.getApiKey())){
            String authHeader = "Bearer " + client.getApiKey();
            // QianWen and ZHIPU get the bare key; every other product keeps the Bearer form.
            switch (client.product) {
                case ChatClient.QianWen -> authHeader = client.getApiKey();
                case ChatClient.ZHIPU -> authHeader = client.getApiKey();
            }
            request.addHeader("Authorization", authHeader);
        }
        
        // 添加自定义的HTTP头
        if(client.getHeaders() != null){
            client.getHeaders().forEach((k,v) -> request.addHeader(Core.toString(k),Core.toString(v)));
        }

        try {
            // Blocking execute on the caller's thread; both status branches read the body inside
            // try-with-resources.
            Response response = client.getOkClient(timeout).newCall(request.build()).execute();
            
            if (response.isSuccessful()) {
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody != null) {
                        String responseText = responseBody.string();
                        print("Response: " + responseText);
                        com.brinelia.data.Record result = com.brinelia.data.Record.parse(responseText);
                        if (result == null) {
                            return new Receipt<com.brinelia.data.Record>("无法解析响应: " + responseText);
                        }
                        
                        // 根据不同的LLM产品提取内容
                        Object message = null;
                        try {
                            // The reply text is looked up at a product-specific path and copied to
                            // content; for example a default-style reply
                            // {choices:[{message:{content:"hi"}}]} gets content "hi".
                            switch (client.product) {
                                case ChatClient.QianWen -> message = result.find("output/text");
                                case ChatClient.CLAUDE -> message = result.find("content[0]/text");
                                case ChatClient.GEMINI -> message = result.find("candidates[0]/content/parts[0]/text");
                                default ->
                                    message = result.find("choices[0]/message/content");
                            }
                        } catch (Exception e) {
                            print("解析特定路径失败，返回完整响应: " + e.getMessage());
                        }
                        
                        // If the path yields nothing, content is left unset and the caller still
                        // receives the full parsed record.
                        if (message != null) {
                            result.put("content", message);
                        }
                        
                        Receipt<com.brinelia.data.Record> receipt = new Receipt<>(true, "请求成功");
                        return receipt.ok(result);
                    } else {
                        return new Receipt<com.brinelia.data.Record>("响应体为空");
                    }
                }
            } else {
                String errorMsg = "请求失败: [" + response.code() + "] " + response.message();
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody != null) {
                        String errorBody = responseBody.string();
                        errorMsg += "\n" + errorBody;
                    }
                } catch (Exception e) {
                    // 忽略读取错误响应体时的异常
                }
                // Failed status: the message combines the code, the status text and, when
                // readable, the body on a new line.
                return new Receipt<com.brinelia.data.Record>(errorMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Transport or parse exceptions become a failed receipt instead of being thrown.
            return new Receipt<com.brinelia.data.Record>(e);
        }
    }


    /**
     * 设置控制标志
     * @param control 控制标志，true表示开启控制，false表示关闭
     * @return 当前Requesting实例，支持链式调用
     */
    public Requesting setControl(boolean control) {
        // Sets the three-state control field: 1 for true and -1 for false; 0, the initial value,
        // means no override, and flux(), stream() and call() then keep Running's own setting.
        this.control = control ? 1: -1;
        return this;
    }

    /**
     * 设置用户信息
     * @param userinfo 用户信息对象
     * @return 当前Requesting实例，支持链式调用
     */
    public Requesting setUserInfo(Object userinfo) {
        // Only flux() and stream() copy this into the Running they create.
        this.userinfo = userinfo;
        return this;
    }

    public com.brinelia.data.Record getDic() {
        return dic;
    }

    public Requesting setDic(com.brinelia.data.Record dic) {
        // Clears first, so a null argument leaves the dictionary empty.
        this.dic.clear();
        if(dic ==null) return this;
        this.dic.merge(dic);
        return this;
    }


    /**
     * 打印文本信息（仅在调试模式下）
     * @param text 要打印的文本
     */
    private void print(String text){
        // Writes to stdout only in debug mode; used for request bodies, stream lines, responses
        // and error bodies.
        if(isDebug) System.out.println(text);
    }
}
