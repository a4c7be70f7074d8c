/*
 * Builds and sends HTTP requests through OkHttp using a chained builder. The setters store the
 * URL, method, headers, form data, files, media type, callbacks, timeout and retry count on the
 * instance, and the get/post/json/upload methods and their async forms pass an optional extra
 * payload to call or callAsync. Both paths resolve the address and an optional authorization
 * value, choose a multipart body when files are present and otherwise a JSON or URL-encoded body
 * by media type, then add headers, run the onRequest hook and execute on the client from
 * getClient. The result is a Receipt holding the response text, and onResponse sees the raw
 * response first. call and callAsync write their defaults back into method and media, so a reused
 * instance keeps them.
 */
package com.brinelia.net.http;

import com.brinelia.data.Receipt;
import com.brinelia.data.UploadFile;
import com.brinelia.lang.Collections;
import com.brinelia.lang.Files;
import com.brinelia.lang.Json;
import com.brinelia.lang.Regex;
import com.brinelia.lang.Strings;
import com.brinelia.lang.func.Action1;
import com.brinelia.lang.func.Action2;
import com.brinelia.lang.func.Tuple2;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class HttpClient {
    private String url;
    /**
     * Negative by default; getClient treats any value below 1 as no timeout and then uses the
     * shared client.
     */
    private long seconds = -100L;
    /**
     * Null until a verb method or method() sets it; call and callAsync fill in "post" when it is
     * still blank.
     */
    private String method = null;
    private com.brinelia.data.Record header = null;
    private com.brinelia.data.Record data = null;
    /**
     * Set to HttpHelper.URLENCODED by call or callAsync when still null for a non-multipart
     * request; any media whose text matches "json" selects the JSON body path.
     */
    private MediaType media = null;
    /**
     * Keys are "formName:fileName" or a bare name; a non-null map switches both request paths to a
     * multipart POST.
     */
    private  Map<String,byte[]> files = null;
    private Action1<Request.Builder> onRequest;
    private Action2<String,Response> onResponse;
    /**
     * When set, getClient returns it unchanged, so timeout and retry are not applied.
     */
    private OkHttpClient client = null;
    /**
     * Extra attempts after the first; above 0, getClient adds RetryInterceptor.
     */
    private int retry = 0;
    public HttpClient retry(int retry){

        this.retry = retry;
        return this;
    }
    public HttpClient on(Action1<Request.Builder> onRequest){
       this.onRequest = onRequest;
       return this;
    }
    public HttpClient client(OkHttpClient client){
        this.client = client;
        return this;
    }
    public HttpClient on(Action2<String,Response> onResponse){
        this.onResponse = onResponse;
        return this;
    }

    public HttpClient mediaType(MediaType media) {

        this.media = media;
        return this;
    }

    public HttpClient url(String url){
        this.url = url;
        return this;
    }
    public HttpClient method(String method){
        this.method = method;
        return this;
    }
    /**
     * Seconds; getClient applies the value only when it is 1 or more.
     */
    public HttpClient timeout(long second){
        this.seconds = second;
        return this;
    }
    public HttpClient data(String name,String value){
        if (this.data==null){
            this.data = new com.brinelia.data.Record();
        }
        this.data.put(name,value);
        return this;
    }
    /**
     * Merges into the accumulated data rather than replacing it, so repeated calls add up along
     * the chain.
     */
    public HttpClient data(com.brinelia.data.Record data){
        if (this.data==null){
            this.data = new com.brinelia.data.Record();
        }
        this.data.merge(data);
        return this;
    }
    /**
     * Stored under the bare name; with no ":" in the key, the request uses this name as both form
     * field and file name.
     */
    public HttpClient file(String name,byte[] file){
        if (files==null) files = new HashMap<>();
        files.put(name,file);
        return this;
    }
    /**
     * Reads the whole file into memory at once.
     */
    public HttpClient file(String name,File file){
        if (files==null) files = new HashMap<>();
        files.put(name, Files.readBytes(file));
        return this;
    }

    /**
     * Keys each upload as formName:fileName, and when that key is taken a running index goes
     * before the file name. Two uploads of a.txt under field doc become doc:a.txt and doc:0a.txt,
     * and a third becomes doc:1a.txt; the counter is shared by the whole collection.
     */
    public HttpClient file(Collection<UploadFile> files) {
        if (this.files==null) this.files = new HashMap<>();
        // An AtomicInteger is used because the lambda needs a counter it can change.
        AtomicInteger index = new AtomicInteger();
        files.forEach(x->
        {
            String key=x.getFormName()+":"+x.getFileName();
            if (this.files.containsKey(key))  key = x.getFormName()+":"+index.getAndIncrement()+x.getFileName();
            this.files.put(key,x.getData());
        });
        return this;
    }

    public HttpClient header(com.brinelia.data.Record header) {
        if (this.header==null){
            this.header = new com.brinelia.data.Record();
        }
        this.header.merge(header);
        return this;
    }
    public HttpClient header(String name, String value) {
        if (this.header==null){
            this.header = new com.brinelia.data.Record();
        }
        this.header.put(name,value);
        return this;
    }
    /**
     * Overwrites any method set earlier; with files present the request is still a multipart POST.
     */
    public Receipt<String> get(){
        this.method("get");
        return this.call(null);
    }
    public Receipt<String> get(Object data){
        this.method("get");
        return this.call(data);
    }
    public Receipt<String> post(){
        this.method("post");
        return this.call(null);
    }
    public Receipt<String> post(Object data){
        this.method("post");
        return this.call(data );
    }
    /**
     * Keeps an explicitly set method such as put and only falls back to post; the accumulated data
     * is passed as the payload.
     */
    public Receipt<String> json(){
        if (Strings.isBlank(this.method)) this.method = "post";
        this.mediaType(HttpHelper.JSON);
        return this.call(this.data);
    }
    public Receipt<String> json(Object data){
        if (Strings.isBlank(this.method)) this.method = "post";
        this.mediaType(HttpHelper.JSON);
        return this.call(data);
    }
    /**
     * Relies on files added earlier; without them the request takes the form or JSON path.
     */
    public Receipt<String> upload(){
        if (Strings.isBlank(this.method)) this.method = "post";
        return this.call(null );
    }
    public Receipt<String> upload(Object data){
        if (Strings.isBlank(this.method)) this.method = "post";
        return this.call(data );

    }
    public Future<Receipt<String>> getAsync(){
        this.method("get");
        return this.callAsync(null);
    }
    public Future<Receipt<String>> getAsync(Object data){
        this.method("get");
        return this.callAsync(data );

    }
    public Future<Receipt<String>> postAsync(Object data){
        this.method("post");
        return this.callAsync(data );
    }
    public Future<Receipt<String>> postAsync(){
        this.method("post");
        return this.callAsync(null);
    }
    public Future<Receipt<String>> jsonAsync(Object data){
        if (Strings.isBlank(this.method)) this.method = "post";
        this.mediaType(HttpHelper.JSON);
        return this.callAsync(data );
    }
    public Future<Receipt<String>> jsonAsync(){
        if (Strings.isBlank(this.method)) this.method = "post";
        this.mediaType(HttpHelper.JSON);
        return this.callAsync(null);
    }
    public Future<Receipt<String>> uploadAsync(Object data){
        if (Strings.isBlank(this.method)) this.method = "post";
        return this.callAsync(data );
    }
    /**
     * Builds and runs the request on the calling thread. It returns a Receipt whose data is the
     * response text, marked failed with the status code as message for non-2xx replies. Any
     * exception becomes a failed Receipt holding the exception text, and the response is closed in
     * finally.
     */
    private Receipt<String> call(Object data) {

        // No request is made when the URL is blank; a failure Receipt is returned at once.
        if (Strings.isBlank(this.url)) return new Receipt(false, "访问地址未填写");
        Response response = null;
        // item1 of the result is used as the request address, and item2 becomes the authorization
        // header only when the Receipt is successful.
        Receipt<Tuple2<String, String>> auth = HttpHelper.getAuthorization(this.url);
        String address = auth.getData().item1, reply = "";

        try {

            okhttp3.Request.Builder requestBuilder = (new Request.Builder()).url(address);
            if (this.files != null) {

                MultipartBody.Builder requestBodyBuilder = (new MultipartBody.Builder()).setType(MultipartBody.FORM);
                com.brinelia.data.Record dat = new com.brinelia.data.Record();
                // The call argument is merged before this.data, and both sets of fields become
                // text parts; null values are skipped.
                if (data != null) dat.merge(com.brinelia.data.Record.parse(data));
                if (this.data != null) dat.merge(this.data);
                dat.forEach((key, value) -> {
                    if (value != null) requestBodyBuilder.addFormDataPart(key, value.toString());
                });
                this.files.forEach((key, value) -> {
                    // Splits the stored key on ":" and takes the first piece as form field and the
                    // last as file name, so "doc:a.txt" gives doc and a.txt, and a bare key
                    // "avatar" gives avatar for both.
                    String[] ks = key.split(":");
                    String formName = Collections.first(ks);
                    String filename = Collections.last(ks);
                    requestBodyBuilder.addFormDataPart(formName, filename,HttpHelper.createRequestBody( value));
                });

                MultipartBody body = requestBodyBuilder.build();
                // Multipart bodies are posted whatever method was chosen, unless onRequest changes
                // it later.
                requestBuilder.post(body);
            }
            else {
                // The defaults are written back into the fields, so they persist on this instance.
                if (Strings.isBlank(this.method))  this.method = "post";
                if (this.media==null) this.media = HttpHelper.URLENCODED;
                assert this.media != null;
                okhttp3.RequestBody body = null;
                String bodyString = "";
                if (Regex.isMatch(this.media.toString(),"json")){
                    if (data != null) {
                        // A string payload is sent verbatim as JSON when there is no accumulated
                        // data; otherwise it is parsed into a Record merged after this.data and
                        // serialised.
                        if (data instanceof String) {
                            if (this.data == null) body = HttpHelper.createRequestBody(data.toString(), HttpHelper.JSON);
                            else {
                                com.brinelia.data.Record dat= new com.brinelia.data.Record().merge(this.data).merge(com.brinelia.data.Record.parse(data.toString()));
                                body =  HttpHelper.createRequestBody(Json.toJson(dat), HttpHelper.JSON);
                            }
                        }
                        else {
                            // Other objects are serialised with Json.toJson, or parsed and merged
                            // after this.data the same way.
                            if (this.data == null) body =  HttpHelper.createRequestBody(Json.toJson(data),HttpHelper.JSON);
                            else {
                                com.brinelia.data.Record dat= new com.brinelia.data.Record().merge(this.data).merge(com.brinelia.data.Record.parse(data));
                                body =  HttpHelper.createRequestBody(Json.toJson(dat), HttpHelper.JSON);
                            }
                        }
                    } else {
                        if (this.data != null) body = HttpHelper.createRequestBody(Json.toJson(this.data), HttpHelper.JSON);
                    }
                }
                else {
                    // Form path: this.data and the argument are each encoded by
                    // HttpHelper.toFormData and joined with "&", so if they give "a=1" and "b=2"
                    // the body is "a=1&b=2".
                    if(this.data!=null) bodyString = HttpHelper.toFormData(this.data,true);
                    if(data!=null) {
                        if (Strings.hasValue(bodyString)) bodyString += "&" + HttpHelper.toFormData(data,true);
                        else bodyString = HttpHelper.toFormData(data,true);
                    }
                    body = HttpHelper.createRequestBody(bodyString,HttpHelper.URLENCODED);
                }
                // When no body was built, as on the JSON path with no payload, no method is set
                // here and the builder keeps OkHttp's default GET.
                if (body != null) {
                    // Lower-cased so "PUT" and "put" behave alike; any other name, get included,
                    // falls to the default, which drops the body and appends bodyString to the
                    // address as a query, with "&" if the address already has one.
                    switch (this.method.toLowerCase()) {
                        case "post":
                            requestBuilder.post(body);
                            break;
                        case "put":
                            requestBuilder.put(body);
                            break;
                        case "delete":
                            requestBuilder.delete(body);
                            break;
                        default:
                            requestBuilder.url(address + (address.contains("?") ? "&" + bodyString : "?" + bodyString)).get();
                            break;
                    }
                }
            }
            //处理请求头
            if (header!=null && !header.isEmpty()){
                for (String k : this.header.keySet()) {
                    // Names in this list are skipped so they do not replace headers OkHttp manages
                    // itself; callAsync uses the same list with the (?i) flag.
                    if (Regex.isMatch(k, "^((accept)|(connection)|(content-length)|(content-type)|(host)|(expect)|(if-modified-since)|(accept-encoding))$")) continue;
                    Object v = this.header.get(k);
                    if (v == null) continue;
                    String value = v.toString();
                    // Values here go through Json.toJson, whereas callAsync sends the plain text.
                    if(Regex.isMatch(k, "_(\\w*)_")) requestBuilder.header(k,Json.toJson(value));
                    requestBuilder.header(k,Json.toJson(value));
                }
            }
            // Set after the user headers, and since header() replaces existing values, this wins
            // over an authorization header given through header().
            if (auth.isSuccess()) requestBuilder.header("authorization", auth.getData().item2);
            // The hook runs last, so it can override anything built above, URL and body included.
            if (this.onRequest !=null) this.onRequest.invoke(requestBuilder);//允许自操作处理
            OkHttpClient client = this.getClient();
            Call call = client.newCall(requestBuilder.build());
            // Whatever HttpHelper.repair returns for the executed response is treated as the
            // response, and a null result ends as a failure.
            response = HttpHelper.repair(call.execute(),requestBuilder);
            if (response == null) return new Receipt(false).setData("response is null");
            // The body is read once here, since an OkHttp body can be consumed only once;
            // onResponse receives this text.
            reply = response.body() != null ? response.body().string() : "";
            // Exceptions from the callback are printed and do not change the outcome.
            if (this.onResponse != null) {
                try {
                    this.onResponse.invoke(reply, response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            //检查状态码
            if (response.isSuccessful()) return (new Receipt(true)).setData(reply);
            // For a 404 the Receipt fails with message "404" and the body text as data.
            return (new Receipt(false,response.code()+"")).setData(reply);
        }catch (Exception e){
            System.out.println("ladder-httpclient-error:"+(response!=null? "["+response.code()+"]":"")+ this.url+","+e.getMessage());
            // If the failure came after a response arrived, for example while reading the body,
            // the callback still gets the response and whatever text was read.
            if (this.onResponse!=null && response!=null){
                try {
                    this.onResponse.invoke(reply,  response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return new Receipt(false, e.getMessage()).setData(e.toString());
        }
        finally {
            HttpHelper.closeResponse(response);
        }

    }
    /**
     * Builds the same kind of request as call but enqueues it on OkHttp's dispatcher and returns a
     * CompletableFuture at once. Each path shown completes the future with a Receipt through
     * complete, never exceptionally, so callers check isSuccess rather than catching
     * ExecutionException.
     */
    private Future<Receipt<String>> callAsync(Object data) {
        CompletableFuture<Receipt<String>> future = new CompletableFuture<>();//创建一个异步任务对象
        if (Strings.isBlank(this.url)) {
            future.complete(new Receipt(false, "访问地址未填写"));//异步任务完结
            return future;
        }
        try {
            Receipt<Tuple2<String, String>> auth = HttpHelper.getAuthorization(this.url);
            String address = auth.getData().item1;
            // Unlike call, the URL is set inside each branch, because the GET branch may first
            // extend the address.
            Request.Builder requestBuilder = new Request.Builder();
            if (files != null) {
                MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                com.brinelia.data.Record dat = new com.brinelia.data.Record();
                if (data != null) dat.merge(com.brinelia.data.Record.parse(data));
                if (this.data != null) dat.merge(this.data);
                dat.forEach((key, value) -> {
                    if (value != null) requestBodyBuilder.addFormDataPart(key, value.toString());
                });
                this.files.forEach((key, value) -> {
                    String[] ks = key.split(":");
                    String formName = Collections.first(ks);
                    String filename = Collections.last(ks);
                    requestBodyBuilder.addFormDataPart(formName, filename, HttpHelper.createRequestBody(value));
                });
                requestBuilder.url(address).post(requestBodyBuilder.build());
            } else {
                if (Strings.isBlank(this.method)) {
                    this.method = "post";
                }
                if (this.media == null) {
                    this.media = HttpHelper.URLENCODED;
                }
                RequestBody body = null;
                String bodyString = "";
                if (Regex.isMatch(this.media.toString(), "json")) {
                    // Same payload rules as call, folded into one variable: a lone string is sent
                    // verbatim, a payload next to this.data is parsed and merged after it, and
                    // anything else goes through Json.toJson.
                    Object jsonPayload = null;
                    boolean payloadIsRawString = false;
                    if (data != null) {
                        if (this.data != null) {
                            jsonPayload = new com.brinelia.data.Record().merge(this.data).merge(com.brinelia.data.Record.parse(data));
                        } else {
                            jsonPayload = data;
                            if (data instanceof String) {
                                payloadIsRawString = true;
                            }
                        }
                    } else if (this.data != null) {
                        jsonPayload = this.data;
                    }
                    if (jsonPayload != null) {
                        String jsonString = payloadIsRawString ? jsonPayload.toString() : Json.toJson(jsonPayload);
                        body = HttpHelper.createRequestBody(jsonString, HttpHelper.JSON);
                    }
                } else {
                    if (this.data != null) {
                        bodyString = HttpHelper.toFormData(this.data, true);
                    }
                    if (data != null) {
                        String dataString = HttpHelper.toFormData(data, true);
                        if (Strings.hasValue(bodyString)) {
                            bodyString += "&" + dataString;
                        } else {
                            bodyString = dataString;
                        }
                    }
                    body = HttpHelper.createRequestBody(bodyString, HttpHelper.URLENCODED);
                }
                switch (this.method.toLowerCase()) {
                    // POST and PUT carry an empty JSON body when there is no JSON payload.
                    case "post":
                        requestBuilder.url(address).post(body != null ? body : HttpHelper.createRequestBody("", HttpHelper.JSON));
                        break;
                    case "put":
                        requestBuilder.url(address).put(body != null ? body : HttpHelper.createRequestBody("", HttpHelper.JSON));
                        break;
                    // DELETE is sent without a body when none was built.
                    case "delete":
                        if (body != null) {
                            requestBuilder.url(address).delete(body);
                        } else {
                            requestBuilder.url(address).delete();
                        }
                        break;
                    default:
                        // The query is appended only when non-empty, so a JSON GET keeps its
                        // address unchanged.
                        if (Strings.hasValue(bodyString)) {
                            address += (address.contains("?") ? "&" : "?") + bodyString;
                        }
                        requestBuilder.url(address).get();
                        break;
                }
            }
            //处理请求头
            if (header != null && !this.header.isEmpty()) {
                for (String k : this.header.keySet()) {
                    // Same skip list as call but case-insensitive, and values are sent as plain
                    // text.
                    if (Regex.isMatch(k, "(?i)^((accept)|(connection)|(content-length)|(content-type)|(host)|(expect)|(if-modified-since)|(accept-encoding))$"))
                        continue;
                    Object v = this.header.get(k);
                    if (v == null) continue;
                    requestBuilder.header(k, v.toString());
                }
            }
            if (auth.isSuccess())
                requestBuilder.header("authorization", auth.getData().item2);
            if (this.onRequest != null)
                this.onRequest.invoke(requestBuilder);//允许自操作处理
            OkHttpClient client = this.getClient();
            Request request = requestBuilder.build();
            // OkHttp runs these callbacks on its dispatcher threads, so onResponse is invoked off
            // the caller's thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println("ladder-httpclient-error(async):" + request.url() + "," + e.getMessage());
                    // Network failures, including those left after RetryInterceptor gives up,
                    // complete the future with the exception text.
                    future.complete(new Receipt(false, e.getMessage()).setData(e.toString()));//异步任务完结
                }
                @Override
                public void onResponse(Call call, Response response) {

                    String reply = "";
                    try {
                        reply = response.body() != null ? response.body().string() : "";
                        // Unlike call, an exception from onResponse falls into the catch below and
                        // turns the result into a failure.
                        if (HttpClient.this.onResponse != null) {
                            HttpClient.this.onResponse.invoke(reply, response);
                        }
                        if (response.isSuccessful()) {
                            future.complete((new Receipt(true)).setData(reply));//异步任务完结
                        } else {
                            // The message reads like "Http status code: 503", not the bare code
                            // used by call.
                            future.complete((new Receipt(false, "Http status code: " + response.code())).setData(reply));//异步任务完结
                        }
                    }catch (Exception e) {
                        System.out.println("ladder-httpclient-error(async):["+response.code()+"]"+request.url() + "," + e.getMessage());
                        future.complete(new Receipt(false, e.getMessage()).setData(e.toString()));//异步任务完结
                    }finally {
                        HttpHelper.closeResponse(response);
                    }
                }
            });
        } catch (Exception e) {
            // Covers errors raised while building the request, before anything is enqueued.
            System.out.println("ladder-httpclient-error(async):" + this.url + "," + e.getMessage());
            future.complete(new Receipt(false, e.getMessage()).setData(e.toString()));//异步任务完结
        }
        return future;
    }
    public static HttpClient build(){return new HttpClient();}
    public static HttpClient build(String  url){
        return new HttpClient().url(url);
    }
    /**
     * A supplied client bypasses timeout and retry in getClient.
     */
    public static HttpClient build(OkHttpClient client){
        return new HttpClient().client(client);
    }
    /**
     * An explicit client wins. With retries, a new client is derived from the shared
     * HttpHelper.OkClient on every call, with RetryInterceptor and, for seconds of 1 or more, read
     * and write timeouts. Without retries, a timeout below 1 uses the shared client and other
     * values go to HttpHelper.getOkClient; timeout(30) with retry 0 gives getOkClient(30).
     */
    public OkHttpClient getClient() {
        if (this.client !=null) return  this.client;
        if (this.retry > 0) {
            OkHttpClient.Builder builder = HttpHelper.OkClient.newBuilder().addInterceptor(new RetryInterceptor(this.retry));
            if (this.seconds>=1) {
                builder.readTimeout(seconds, TimeUnit.SECONDS)
                        .writeTimeout(seconds, TimeUnit.SECONDS);
            }
            return builder.build();
        }
        return this.seconds <1 ? HttpHelper.OkClient : HttpHelper.getOkClient(this.seconds);
    }

    /** 重试拦截器：用于网络异常或 HTTP 服务器错误（如 500）时自动重试 */
    private static class RetryInterceptor implements Interceptor {
        /**
         * Retries after the first attempt; 0 means one attempt in total.
         */
        private final int maxRetries;
        private final long retryInterval;   // 重试间隔（毫秒）
        private static final Logger logger =  Logger.getLogger(RetryInterceptor.class.getName());;
        public RetryInterceptor(int maxRetries) {
            this.maxRetries = maxRetries;
            this.retryInterval = 1000L;   // 默认重试间隔 1 秒
        }

        /**
         * Sends the request up to maxRetries + 1 times with pauses of 1 s, 2 s, 3 s and so on, so
         * maxRetries 3 waits 6 s in total between attempts. A 2xx, or a 4xx other than 429, is
         * returned at once; any other status, or an IOException, leads to another attempt while
         * attempts remain.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // 1. 把请求体缓存到字节数组
            RequestBody requestBody = request.body();
            // The body is copied into bytes once so each attempt gets a new body built from the
            // same bytes instead of writing the original body again.
            byte[] bodyBytes = null;
            if (requestBody != null) {
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                bodyBytes = buffer.readByteArray();
            }

            Response response = null;
            IOException exception = null;

            for (int i = 0; i <= maxRetries; i++) {   // 注意：<= 表示第一次请求 + 重试次数
                if (i > 0) {
                    try {
                        Thread.sleep(retryInterval * i);  // 等待时间随重试次数递增
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, then ends the call with an IOException.
                        Thread.currentThread().interrupt();
                        throw new IOException("Retry interrupted", e);
                    }
                    logger.warning("Retrying HTTP request... (" + i + "/" + maxRetries + ")");
                }

                try {
                    // 2. 用缓存的字节数组重新创建请求体
                    Request newRequest = request;
                    if (requestBody != null) {
                        newRequest = request.newBuilder()
                                .method(request.method(), RequestBody.create(bodyBytes, requestBody.contentType()))
                                .build();
                    }
                    response = chain.proceed(newRequest);
                    // Cleared after any attempt that got a response, so an earlier IOException is
                    // not thrown when a later attempt returned a status.
                    exception = null;

                    // 成功条件：HTTP 状态码 200 ~ 299 视为成功，直接返回
                    if (response.isSuccessful()) {
                        return response;
                    }

                    // 其他非成功状态码（如 500, 503, 502, 429 等）也进行重试
                    // 4xx 中除 429 外不重试
                    int code = response.code();
                    if (code >= 400 && code < 500 && code != 429) {
                        // 客户端错误，不重试，直接返回响应
                        return response;
                    }
                    // 其余情况（500、502、503、504、429等）继续重试
                    // 还有下一轮时关闭当前响应以释放连接
                    if (i < maxRetries) {
                        // The final non-success response stays open because it is returned below.
                        response.close();
                    }
                } catch (IOException e) {
                    exception = e;  // 保存异常，等待下一轮重试
                }
            }

            // 所有重试均失败，抛出最后一次异常（如果没有成功的响应）
            if (exception != null) {
                // Reached only when the last attempt threw; an earlier response, already closed,
                // is not returned.
                throw exception;
            }
            return response;   // 返回最后一次的非成功响应（可能为用户提供错误信息）
        }
    }
}
