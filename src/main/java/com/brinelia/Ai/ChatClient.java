/*
 * Holds the base URL, key, model and product for one chat service, and turns the product into a
 * request URL. The request methods build a new Requesting around this client, optionally with a
 * first message or a debug flag. A static OkHttpClient, shared by every instance, carries a retry
 * interceptor; getOkClient returns it or a copy with other timeouts. Options added through set
 * build up in one settings Record for the life of the client. The product must be chosen before
 * getUrl is called, because it decides the path.
 */
package com.brinelia.Ai;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import com.brinelia.data.Record;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChatClient {
    /**
     * Product keys compared in getUrl; any other string gets the same path as OPENAI.
     */
    public static final String OPENAI = "openai";
    public static final String DeepSeek = "deepseek";
    public static final String QianWen ="qianwen";
    public static final String AZURE = "azure";
    public static final String CLAUDE = "claude";
    public static final String GEMINI= "gemini";
    public static final String BAICHUAN = "baichuan";
    public static final String ZHIPU = "zhipu";

    // 定义默认客户端
    private static final OkHttpClient OkClient = new OkHttpClient.Builder()
            .addInterceptor(new RetryInterceptor(3))  // 设置3次重试
            .connectTimeout(30, TimeUnit.SECONDS)     // 设置连接超时30秒
            .readTimeout(30, TimeUnit.SECONDS)        // 设置读取超时30秒
            .writeTimeout(30, TimeUnit.SECONDS)       // 设置写入超时30秒
            .build();

    private static final Logger logger = Logger.getLogger(ChatClient.class.getName());

    private String baseUrl;
    private String apiKey;
    private String model;

    private Record headers;
    private Record data;

    /**
     * Final and created once, so options from repeated set calls build up rather than replace the
     * whole Record; set(name, value) puts one key, set(Map) passes the map to merge.
     */
    private final Record settings = new Record();
    /**
     * Public and mutable, with OPENAI as the default; product(...) sets it fluently, and getUrl
     * reads it each time it is called.
     */
    public String product = OPENAI;

    public ChatClient(String baseUrl, String apiKey, String model) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.model = model;
    }

    /**
     * Each call creates a fresh Requesting bound to this client; this overload also passes in the
     * first message.
     */
    public Requesting request(InputMessage message){
        return  new Requesting(this).message(message);
    }
    public Requesting request(){
        return  new Requesting(this);
    }
    public Requesting request(boolean isDebug){
        return  new Requesting(this).setDebug(isDebug);
    }

    public ChatClient set(Map<String,Object> options){
        settings.merge(options);
        return this;
    }
    public ChatClient set(String name,Object value){
        settings.put(name,value);
        return this;
    }

    // 重试拦截器
    private static class RetryInterceptor implements Interceptor {
        /**
         * Counts extra attempts after the first, so 3 allows up to 4 calls to chain.proceed.
         */
        private final int maxRetries;
        private final long retryInterval;
        private static final Logger logger = Logger.getLogger(RetryInterceptor.class.getName());

        public RetryInterceptor(int maxRetries) {
            this.maxRetries = maxRetries;
            this.retryInterval = 1000; // 设置重试间隔为1000毫秒
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            RequestBody requestBody = request.body();
            byte[] bodyBytes = null;

            // 读取请求体以支持重试
            if (requestBody != null) {
                // The body is copied into memory once, because a RequestBody may be writable only
                // once; each attempt then gets a new body built from these bytes with the same
                // content type.
                okio.Buffer buffer = new okio.Buffer();
                requestBody.writeTo(buffer);
                bodyBytes = buffer.readByteArray();
            }

            Response response = null;
            IOException exception = null;

            // 最多重试 maxRetries 次
            for (int i = 0; i <= maxRetries; i++) {
                // The wait grows by the attempt number: attempt 1 waits 1000 ms, attempt 2 waits
                // 2000 ms and attempt 3 waits 3000 ms, so a call that keeps failing sleeps 6 s in
                // total on top of its timeouts.
                if (i > 0) {
                    try {
                        // 等待一段时间再重试
                        Thread.sleep(retryInterval * i);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before turning the interruption into an
                        // IOException, so code further up can still see it.
                        Thread.currentThread().interrupt();
                        throw new IOException("Retry interrupted", e);
                    }
                    logger.warning("Retrying request... (" + i + "/" + maxRetries + ")");
                }

                try {
                    // 重建请求体
                    Request newRequest = request;
                    if (requestBody != null) {
                        newRequest = request.newBuilder()
                                .method(request.method(), RequestBody.create(bodyBytes, requestBody.contentType()))
                                .build();
                    }

                    response = chain.proceed(newRequest);
                    // Clearing the earlier failure lets a response from a later attempt win over
                    // an IOException from an earlier one.
                    exception = null;

                    // 如果请求成功，直接返回
                    if (response.isSuccessful()) {
                        return response;
                    }

                    // 如果是客户端错误（4xx），不需要重试
                    if (response.code() >= 400 && response.code() < 500 && response.code() != 429) {
                        return response;
                    }

                    // 关闭响应以便重试，最后一次的响应保留给调用方
                    if (i < maxRetries) {
                        response.close();
                    }

                } catch (IOException e) {
                    // The latest IOException is kept and the loop goes on. It is thrown after the
                    // loop only when no later attempt got a response.
                    exception = e;
                }
            }

            // 如果所有重试都失败，返回最后一次的响应或抛出异常
            if (exception != null) {
                throw exception;
            }
            return response;
        }
    }
    // 支持自定义超时时间
    public OkHttpClient getOkClient(int timeout) {
        // 如果使用默认超时时间，返回默认客户端
        if (timeout == -100) {
            return OkClient;
        }

        // 创建新的客户端，使用自定义超时时间
        return OkClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }
    public String getUrl(){
        // Fails before product is looked at, so a missing base URL is reported whatever the
        // product.
        if (baseUrl == null) throw new IllegalArgumentException("baseUrl cannot be null");
        String url = null;
        // Example: with product azure, base B and model M, the result is
        // B/openai/deployments/M/chat/completions plus an api-version query; gemini also puts the
        // model into the path, while the others only append a fixed path.
        switch (product){
            case AZURE :
                url = this.baseUrl + "/openai/deployments/" + this.model + "/chat/completions?api-version=2023-03-15-preview";
                break;
            case DeepSeek:
                url = this.baseUrl + "/v1/chat/completions";
                break;
            case QianWen:
                url = this.baseUrl + "/v1/services/aigc/text-generation/generation";
                break;
            case CLAUDE :
                url = this.baseUrl + "/v1/messages";
                break;
            case GEMINI :
                url = this.baseUrl + "/v1/models/" + this.model + ":generateContent";
                break;
            case BAICHUAN:
                url = this.baseUrl + "/chat/completions";
                break;
            case ZHIPU :
                url = this.baseUrl + "/api/paas/v4/chat/completions";
                break;
            case OPENAI:
            // Unrecognised product strings fall through here and get the OPENAI path.
            default:
                url = this.baseUrl + "/v1/chat/completions";
                break;
        }
        return url;
    }
    public ChatClient product(String product){
        this.product = product;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
    public String getApiKey() {return apiKey;}
    public String getModel() {
        return model;
    }
    public Record getHeaders() {
        return headers;
    }
    public Record getData() {
        return data;
    }
    public Record getSettings() {return settings;}

    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public void setModel(String model) { this.model = model; }
    public void setHeaders(Record headers) { this.headers = headers; }
    public void setData(Record data) { this.data = data; }

    /**
     * Writes into the static Running.APPENDS map, so the entry applies across the process and not
     * to one client.
     */
    public static void setAppend(String path, int type){
        Running.APPENDS.put(path, type);
    }



}
