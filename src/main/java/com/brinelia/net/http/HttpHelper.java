/*
 * Gathers what an OkHttp call needs: fixed media types, one shared client with 30-second timeouts
 * plus variants derived from it, request bodies, form text built from a Record, Basic credentials
 * taken out of a URL, and a header-value encoder. Callers build bodies and headers here, run them
 * on OkClient or on a client from getOkClient, and close responses through closeResponse. The
 * patterns and media types are created once and shared by every call.
 */
package com.brinelia.net.http;

import com.brinelia.data.Receipt;
import com.brinelia.data.Record;
import com.brinelia.lang.Core;
import com.brinelia.lang.func.Tuple2;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HttpClient 的辅助：媒体类型、共享客户端、请求体、表单与认证
 */
public class HttpHelper {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static final MediaType URLENCODED = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
    private static final MediaType STREAM = MediaType.get("application/octet-stream");
    private static final Pattern USER_INFO = Pattern.compile("^(\\w+://)([^/?#@]+)@(.*)$");

    /**
     * One client shared by every caller, so connections and dispatcher threads are pooled in one
     * place.
     */
    public static final OkHttpClient OkClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * A client on the shared pool with the given timeouts.
     */
    public static OkHttpClient getOkClient(long seconds) {
        // newBuilder keeps the connection pool and dispatcher of OkClient and changes only the
        // three timeouts; in OkHttp a value of 0 means no timeout.
        return OkClient.newBuilder()
                .connectTimeout(seconds, TimeUnit.SECONDS)
                .readTimeout(seconds, TimeUnit.SECONDS)
                .writeTimeout(seconds, TimeUnit.SECONDS)
                .build();
    }

    public static RequestBody createRequestBody(byte[] data) {
        return RequestBody.create(data, STREAM);
    }

    public static RequestBody createRequestBody(String text, MediaType media) {
        return RequestBody.create(text, media);
    }

    /**
     * a=1&amp;b=2 from a Record, Map or JSON text; values are URL-encoded when asked.
     */
    public static String toFormData(Object data, boolean encode) {
        // Record.parse accepts a Record, a Map or JSON-object text; anything else, null included,
        // yields an empty string.
        Record record = Record.parse(data);
        if (record == null) return "";
        // Keys are never encoded, only values, and a null value becomes empty, e.g. {a:null, b:"x
        // y"} with encode gives "a=&b=x+y".
        return record.entrySet().stream()
                .map(x -> x.getKey() + "=" + (encode ? URLEncoder.encode(Core.toString(x.getValue()), StandardCharsets.UTF_8) : Core.toString(x.getValue())))
                .collect(Collectors.joining("&"));
    }

    /**
     * item1 is always the address without user:pass@; only where the URL carried them, the
     * receipt succeeds with "Basic ..." as item2.
     */
    public static Receipt<Tuple2<String, String>> getAuthorization(String url) {
        Matcher matcher = USER_INFO.matcher(url);
        // Without user-info the receipt fails but still carries the unchanged URL as item1 and a
        // null header, so callers can use item1 either way.
        if (!matcher.matches()) return new Receipt<Tuple2<String, String>>(false).setData(new Tuple2<>(url, null));
        // Base64 of the raw user:pass text, e.g. "u:p" becomes "Basic dTpw".
        String basic = "Basic " + Base64.getEncoder().encodeToString(matcher.group(2).getBytes(StandardCharsets.UTF_8));
        // Rejoins scheme and remainder so the credentials are not left in the address that is
        // requested.
        return new Receipt<Tuple2<String, String>>().ok(new Tuple2<>(matcher.group(1) + matcher.group(3), basic));
    }

    /**
     * Gives the response back as it came.
     */
    public static Response repair(Response response, Request.Builder request) {
        return response;
    }

    public static void closeResponse(Response response) {
        // Tolerates null so it can sit in a finally block even when no response was obtained.
        if (response != null) response.close();
    }

    /**
     * Percent-encodes what is not printable ASCII, so OkHttp accepts the header value.
     */
    public static String encode(String value) {
        if (value == null) return null;
        StringBuilder text = new StringBuilder();
        // Works on UTF-8 bytes; Java bytes are signed, so every byte of a multi-byte character is
        // negative and falls to the escape branch.
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Keeps 0x20 through 0x7E; control characters, DEL and non-ASCII bytes become %XX,
            // e.g. "é" gives "%C3%A9" and a tab gives "%09".
            if (b >= 0x20 && b < 0x7f) text.append((char) b);
            else text.append(String.format("%%%02X", b & 0xff));
        }
        return text.toString();
    }
}
