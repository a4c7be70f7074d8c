/*
 * Drives HttpClient against a local MockWebServer that is started fresh before each test and shut
 * down after it. Each test queues canned responses, which are served in order, and makes calls
 * through the HttpClient builder. It then reads the recorded requests back in arrival order to
 * check method, URL, headers and body. Sync calls return a Receipt and async ones a future of it;
 * both report failures in the receipt rather than by throwing.
 */
package com.brinelia.net.http;

import com.brinelia.data.Receipt;
import com.brinelia.data.Record;
import com.brinelia.data.UploadFile;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HttpClientTest {
    private MockWebServer server;

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Waits up to 5 seconds for the next request, so a call that never reaches the server fails
     * here with a clear message instead of hanging.
     */
    private RecordedRequest taken() throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request, "no request reached the server");
        return request;
    }

    @Test
    void getSendsDataAsQuery() throws Exception {
        server.enqueue(new MockResponse().setBody("found"));
        Receipt<String> receipt = HttpClient.build(url("/search?page=2"))
                .header("X-Token", "t1")
                .get(new Record("q", "a b&c").put("name", "你好"));
        assertTrue(receipt.isSuccess());
        assertEquals("found", receipt.getData());
        RecordedRequest request = taken();
        assertEquals("GET", request.getMethod());
        HttpUrl sent = request.getRequestUrl();
        // The data is merged into the query already in the URL. The space, the ampersand and the
        // non-ASCII text all come back intact, so each value is URL-encoded.
        assertEquals("2", sent.queryParameter("page"));
        assertEquals("a b&c", sent.queryParameter("q"));
        assertEquals("你好", sent.queryParameter("name"));
        assertEquals("t1", request.getHeader("X-Token"));
    }

    @Test
    void postSendsBuilderFieldsThenDataAsForm() throws Exception {
        server.enqueue(new MockResponse());
        Receipt<String> receipt = HttpClient.build(url("/form")).data("a", "1").post(new Record("b", "x y"));
        assertTrue(receipt.isSuccess());
        RecordedRequest request = taken();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // Fields set with data come before the post data, and the space is form-encoded as +.
        assertEquals("a=1&b=x+y", request.getBody().readUtf8());
    }

    @Test
    void jsonMergesBuilderFieldsWithPayload() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        // This second response serves the raw JSON call further down.
        server.enqueue(new MockResponse());
        Receipt<String> receipt = HttpClient.build(url("/json")).data("name", "x").json("{\"age\":3}");
        assertEquals("{\"ok\":true}", receipt.getData());
        RecordedRequest request = taken();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        // Builder fields are merged into the JSON object ahead of the payload's own keys.
        assertEquals("{\"name\":\"x\",\"age\":3}", request.getBody().readUtf8());

        // A raw JSON string with no builder fields is sent as it is.
        HttpClient.build(url("/json")).json("[1,2]");
        assertEquals("[1,2]", taken().getBody().readUtf8());
    }

    @Test
    void uploadSendsMultipartWithFilesAndFields() throws Exception {
        server.enqueue(new MockResponse());
        Receipt<String> receipt = HttpClient.build(url("/upload"))
                .data("title", "report")
                .file(List.of(new UploadFile("f", "doc.txt", "first".getBytes()),
                        new UploadFile("f", "doc.txt", "second".getBytes())))
                .upload();
        assertTrue(receipt.isSuccess());
        RecordedRequest request = taken();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"title\""));
        assertTrue(body.contains("report"));
        assertTrue(body.contains("name=\"f\"; filename=\"doc.txt\""));
        // Of the two parts with the same file name, one goes out as 0doc.txt, which keeps them
        // apart; both contents still arrive.
        assertTrue(body.contains("name=\"f\"; filename=\"0doc.txt\""));
        assertTrue(body.contains("first"));
        assertTrue(body.contains("second"));
    }

    @Test
    void getAsyncCompletesWithReplyAndStatus() throws Exception {
        server.enqueue(new MockResponse().setBody("async"));
        server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
        Receipt<String> ok = HttpClient.build(url("/a")).getAsync(new Record("id", 5)).get(5, TimeUnit.SECONDS);
        assertTrue(ok.isSuccess());
        assertEquals("async", ok.getData());
        RecordedRequest request = taken();
        assertEquals("GET", request.getMethod());
        // The async get appends its data to the path as a query, the same as the sync get.
        assertEquals("/a?id=5", request.getPath());

        Receipt<String> failed = HttpClient.build(url("/a")).getAsync().get(5, TimeUnit.SECONDS);
        assertFalse(failed.isSuccess());
        // The async failure message spells the status out, unlike the bare 404 that the sync call
        // gives further down.
        assertEquals("Http status code: 503", failed.getMessage());
        assertEquals("down", failed.getData());
        assertEquals("/a", taken().getPath());
    }

    @Test
    void headersOnlyNamedLikeReservedOnesAreSent() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // Headers named like ones the client may set itself are still passed through, on both the
        // sync and the async path.
        HttpClient.build(url("/h")).header("Accept-Language", "fr").header("x-forwarded-host", "a.test").get();
        RecordedRequest sync = taken();
        assertEquals("fr", sync.getHeader("Accept-Language"));
        assertEquals("a.test", sync.getHeader("x-forwarded-host"));
        HttpClient.build(url("/h")).header("Accept-Language", "fr").getAsync().get(5, TimeUnit.SECONDS);
        assertEquals("fr", taken().getHeader("Accept-Language"));
    }

    @Test
    void retryRepeatsAfterServerErrorWithSameBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("second"));
        Receipt<String> receipt = HttpClient.build(url("/retry")).retry(1).post(new Record("a", "1"));
        assertTrue(receipt.isSuccess());
        assertEquals("second", receipt.getData());
        assertEquals(2, server.getRequestCount());
        // The retried request carries the same form body, so the body can be sent more than once.
        assertEquals("a=1", taken().getBody().readUtf8());
        assertEquals("a=1", taken().getBody().readUtf8());

        // A client error other than 429 is not retried.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertFalse(HttpClient.build(url("/retry")).retry(1).get().isSuccess());
        // The 404 led to only one more request, so the client did not retry it.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    void basicAuthComesFromUserInfo() throws Exception {
        server.enqueue(new MockResponse());
        String address = url("/secure").replace("://", "://user:pass@");
        // The callback has run by the time get returns, and the AtomicReference lets the lambda
        // hand the URL it saw back out.
        AtomicReference<HttpUrl> requested = new AtomicReference<>();
        Receipt<String> receipt = HttpClient.build(address)
                .on((String reply, okhttp3.Response response) -> requested.set(response.request().url()))
                .get();
        assertTrue(receipt.isSuccess());
        RecordedRequest request = taken();
        // The user and password in the URL become a Basic Authorization header.
        assertEquals("Basic dXNlcjpwYXNz", request.getHeader("Authorization"));
        // They are also stripped from the URL the request is sent to.
        assertEquals("", requested.get().username());
        assertEquals("", requested.get().password());
        assertEquals("/secure", requested.get().encodedPath());
    }

    @Test
    void failedCallGivesFailedReceipt() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Receipt<String> notFound = HttpClient.build(url("/none")).get();
        assertFalse(notFound.isSuccess());
        // A sync HTTP error puts the bare status code in the message and the body in the data.
        assertEquals("404", notFound.getMessage());
        assertEquals("missing", notFound.getData());

        String closed = url("/gone");
        // With the server shut down the call cannot connect. It gives a failed receipt with some
        // data set, not an exception.
        server.shutdown();
        Receipt<String> refused = HttpClient.build(closed).get();
        assertFalse(refused.isSuccess());
        assertNotNull(refused.getData());

        // With no address the call fails at once with the message given.
        Receipt<String> noUrl = HttpClient.build().get();
        assertFalse(noUrl.isSuccess());
        assertEquals("访问地址未填写", noUrl.getMessage());
    }
}
