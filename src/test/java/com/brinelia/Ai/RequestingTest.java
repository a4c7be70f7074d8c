/*
 * Drives ChatClient and Requesting against a MockWebServer that answers each request with the next
 * enqueued response, so every test enqueues responses in exactly the order the client will ask for
 * them. The tests cover how message inputs are read, send for two reply layouts and an error
 * status, call and flux running a tool round whose result is posted back as a tool message,
 * callback events and their order, a repeat after a dropped connection, and SseEmitter output
 * under Spring MVC. Each test gets a fresh server and client.
 */
package com.brinelia.Ai;

import com.brinelia.data.Receipt;
import com.brinelia.data.Record;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import reactor.core.publisher.Hooks;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

class RequestingTest {
    /**
     * Created before each test and shut down after it, so enqueued responses never carry over to
     * another test.
     */
    private MockWebServer server;
    private ChatClient client;

    @BeforeAll
    static void scriptRoot() {
        System.setProperty("script.root", Path.of("src/test/resources/scripts").toAbsolutePath().toString());
    }

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.start();
        // server.url("") ends in a slash; the tests expect paths such as /v1/chat/completions, so
        // the base address is passed without it.
        client = new ChatClient(server.url("").toString().replaceAll("/$", ""), "key", "m1");
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Builds a server-sent-event body: each chunk becomes one "data:" event followed by a blank
     * line, closed by data: [DONE]; e.g. sse("a") gives "data: a\n\ndata: [DONE]\n\n".
     */
    private static MockResponse sse(String... chunks) {
        StringBuilder body = new StringBuilder();
        for (String chunk : chunks) body.append("data: ").append(chunk).append("\n\n");
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body + "data: [DONE]\n\n");
    }

    /**
     * A non-streaming reply asking for one call c1 of weather; the arguments are JSON text inside
     * a JSON string, hence the doubled escaping, and read as {"city":"Paris"}.
     */
    private static final String TOOL_REPLY = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"tool_calls\":[{\"id\":\"c1\",\"type\":\"function\","
            + "\"function\":{\"name\":\"weather\",\"arguments\":\"{\\\"city\\\":\\\"Paris\\\"}\"}}]},\"finish_reason\":\"tool_calls\"}]}";

    /**
     * A tool with one param whose callback answers "sunny in " plus the city, e.g. "sunny in
     * Paris" for TOOL_REPLY.
     */
    private FunctionCalling weather() {
        FunctionCalling tool = new FunctionCalling("weather", "the weather of a city");
        tool.param("city", "the city");
        return tool.callback(a -> new Receipt<Object>().ok("sunny in " + a.getString("city")));
    }

    @Test
    void messageReadsJsonObjectArrayAndText() {
        // A JSON object adds one message, a JSON array one per item, other text one user message
        // and blank text nothing, so four messages result in input order.
        Requesting requesting = client.request()
                .message("{\"role\":\"system\",\"content\":\"be brief\"}")
                .message("[{\"role\":\"user\",\"content\":\"hi\"},{\"role\":\"assistant\",\"content\":\"hello\"}]")
                .message("plain text")
                .message("  ");
        List<String> seen = requesting.getMessages().stream().map(x -> x.getRole() + ":" + x.getContent()).toList();
        assertEquals(List.of("system:be brief", "user:hi", "assistant:hello", "user:plain text"), seen);
    }

    @Test
    void sendReadsTheReplyOfEachLayout() throws Exception {
        // First layout: the reply text sits in choices[0].message.content.
        server.enqueue(json("{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"Hi there\"}}]}"));
        Receipt<Record> openai = client.request().message("user", "hi").send();
        assertTrue(openai.isSuccess());
        assertEquals("Hi there", openai.getData().getString("content"));
        // takeRequest returns requests in arrival order, so it must follow the send it checks.
        RecordedRequest sent = server.takeRequest();
        assertEquals("/v1/chat/completions", sent.getPath());
        // On the default product the key travels as a Bearer token.
        assertEquals("Bearer key", sent.getHeader("Authorization"));
        assertTrue(sent.getBody().readUtf8().contains("\"content\":\"hi\""));

        // Second layout: the text sits in candidates[0].content.parts[0].text, and the path is
        // built from the model m1.
        server.enqueue(json("{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"Bonjour\"}]}}]}"));
        Receipt<Record> gemini = client.product(ChatClient.GEMINI).request().message("user", "hi").send();
        assertEquals("Bonjour", gemini.getData().getString("content"));
        assertEquals("/v1/models/m1:generateContent", server.takeRequest().getPath());

        // A 401 fails the receipt; its message must hold both the status and the body text.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("no key"));
        Receipt<Record> refused = client.request().message("user", "hi").send();
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("401") && refused.getMessage().contains("no key"));
    }

    @Test
    void callRunsAToolRoundAndEndsWithTheAnswer() throws Exception {
        // One call needs two responses: the tool request first, then the final answer after the
        // tool result has been posted back.
        server.enqueue(json(TOOL_REPLY));
        server.enqueue(json("{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"It is sunny\"},\"finish_reason\":\"stop\"}]}"));
        List<CallbackEvent> events = new ArrayList<>();
        List<Object> receipts = new ArrayList<>();
        Payload payload = client.request().message("user", "weather?").tool(weather())
                .callback((event, param, running, sender) -> {
                    events.add(event);
                    if (event == CallbackEvent.Receipt) receipts.add(param);
                    return NextResult.Default;
                }).call();

        assertEquals("It is sunny", payload.getContent());
        // Receipt must come before Stop, and the run must close with Stop then exactly one End.
        assertTrue(events.containsAll(List.of(CallbackEvent.Tool, CallbackEvent.Receipt, CallbackEvent.Message, CallbackEvent.Stop)));
        assertTrue(events.indexOf(CallbackEvent.Receipt) < events.indexOf(CallbackEvent.Stop));
        assertEquals(List.of(CallbackEvent.Stop, CallbackEvent.End), events.subList(events.size() - 2, events.size()));
        assertEquals(1, events.stream().filter(e -> e == CallbackEvent.End).count(), events.toString());
        assertEquals("sunny in Paris", ((Receipt<?>) receipts.get(0)).getData());
        // The first request is skipped; the second must carry a tool message with the result and
        // the call id c1.
        server.takeRequest();
        String second = server.takeRequest().getBody().readUtf8();
        assertTrue(second.contains("\"role\":\"tool\"") && second.contains("sunny in Paris") && second.contains("\"tool_call_id\":\"c1\""), second);
    }

    @Test
    void fluxStreamsPiecesThroughAScriptToolRound() throws Exception {
        // The call's arguments arrive split over two chunks, {"name": and "Oslo"}, and must be
        // joined into one argument text before the script runs.
        server.enqueue(sse("{\"choices\":[{\"delta\":{\"role\":\"assistant\",\"tool_calls\":[{\"id\":\"c1\",\"type\":\"function\",\"function\":{\"name\":\"demo_greet\",\"arguments\":\"{\\\"name\\\":\"}}]}}]}",
                "{\"choices\":[{\"delta\":{\"tool_calls\":[{\"function\":{\"arguments\":\"\\\"Oslo\\\"}\"}}]}}]}",
                "{\"choices\":[{\"delta\":{},\"finish_reason\":\"tool_calls\"}]}"));
        server.enqueue(sse("{\"choices\":[{\"delta\":{\"role\":\"assistant\",\"content\":\"Greeted \"}}]}",
                "{\"choices\":[{\"delta\":{\"content\":\"Oslo\"}}]}",
                "{\"choices\":[{\"delta\":{},\"finish_reason\":\"stop\"}]}"));
        // The tool is the script described by greet.json; the tool round itself yields no pieces,
        // only the second stream does.
        List<String> seen = client.request().message("user", "greet Oslo").tool(FunctionCalling.fun("greet")).flux()
                .map(p -> p.getEvent() + ":" + p.getContent())
                .collectList().block(Duration.ofSeconds(10));

        // Stream pieces carry the content built so far, not the delta: "Greeted " then "Greeted
        // Oslo", and the stop piece repeats the whole text.
        assertEquals(List.of("stream:Greeted ", "stream:Greeted Oslo", "stop:Greeted Oslo"), seen);
        server.takeRequest();
        String second = server.takeRequest().getBody().readUtf8();
        // The second request must carry the joined arguments and the script's result "Hello, Oslo"
        // as content.
        assertTrue(second.contains("\"arguments\":\"{\\\"name\\\":\\\"Oslo\\\"}\"") && second.contains("\"content\":\"Hello, Oslo\""), second);
    }

    @Test
    void fluxAndCallGiveAnErrorPayloadOnAnErrorStatus() {
        // Each of the three cases enqueues its own 401, since every request consumes one response.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("bad key"));
        Payload error = client.request().message("user", "hi").flux().blockFirst(Duration.ofSeconds(10));
        // The error payload has code 500 whatever the HTTP status was, with the status inside the
        // content.
        assertEquals(500, error.getCode());
        assertEquals("error", error.getEvent());
        assertTrue(error.getContent().contains("401"));

        server.enqueue(new MockResponse().setResponseCode(401).setBody("bad key"));
        Payload plain = client.request().message("user", "hi").call();
        assertEquals(500, plain.getCode());
        assertEquals("error", plain.getEvent());
        // call's content is the fixed prefix plus the response body only.
        assertEquals("请求失败:bad key", plain.getContent());

        server.enqueue(new MockResponse().setResponseCode(401).setBody("bad key"));
        List<CallbackEvent> events = new ArrayList<>();
        Payload called = client.request().message("user", "hi")
                .callback((event, param, running, sender) -> {
                    events.add(event);
                    return NextResult.Default;
                }).call();
        assertEquals(500, called.getCode());
        assertEquals("error", called.getEvent());
        // With a callback an error status gives exactly Request, Error and End, with no Stop.
        assertEquals(List.of(CallbackEvent.Request, CallbackEvent.Error, CallbackEvent.End), events);
    }

    @Test
    void sendGivesTheLastErrorStatusAfterAnEarlyIOException() {
        // The first attempt loses its connection after sending; the 503s that follow must supply
        // the message instead of the IOException.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
        Receipt<Record> busy = client.request().message("user", "hi").send();
        assertTrue(busy.getMessage().contains("503") && busy.getMessage().contains("busy"), busy.getMessage());
    }

    @Test
    void fluxToolRoundTakesUsageOnlyChunksAndHandsOnTheReceipt() {
        // A chunk with an empty choices array and only usage, sent after the finish chunk of each
        // stream; it must neither end nor break the round.
        String usage = "{\"choices\":[],\"usage\":{\"total_tokens\":9}}";
        server.enqueue(sse("{\"choices\":[{\"delta\":{\"role\":\"assistant\",\"tool_calls\":[{\"id\":\"c1\",\"type\":\"function\",\"function\":{\"name\":\"weather\",\"arguments\":\"{\\\"city\\\":\\\"Paris\\\"}\"}}]}}]}",
                "{\"choices\":[{\"delta\":{},\"finish_reason\":\"tool_calls\"}]}", usage));
        server.enqueue(sse("{\"choices\":[{\"delta\":{\"content\":\"Sunny\"}}]}", "{\"choices\":[{\"delta\":{},\"finish_reason\":\"stop\"}]}", usage));
        List<Object> receipts = new ArrayList<>();
        List<String> seen = client.request().message("user", "weather?").tool(weather())
                .callback((event, param, running, sender) -> {
                    if (event == CallbackEvent.Receipt && param instanceof Receipt<?> r) receipts.add(r.getData());
                    return NextResult.Default;
                }).flux().map(p -> p.getEvent() + ":" + p.getContent()).collectList().block(Duration.ofSeconds(10));
        // The tool round shows no pieces; only the answer stream does, and the callback still gets
        // the tool's receipt.
        assertEquals(List.of("stream:Sunny", "stop:Sunny"), seen);
        assertEquals(List.of("sunny in Paris"), receipts);
    }

    @Test
    void aCallbackThatEndsTheRoundEndsItOnce() throws Exception {
        List<Object> dropped = new ArrayList<>();
        // Collects any element Reactor drops because it came after its subscriber had finished;
        // the list must stay empty, so nothing is emitted after an early exit.
        Hooks.onNextDropped(dropped::add);
        // Polled below so each case starts only after every HTTP call of the previous one has
        // finished.
        var dispatcher = client.getOkClient(0).dispatcher();
        try {
            // Each pass ends the round with Exit at a different event: mid-stream, at stop, and at
            // the tool call.
            for (CallbackEvent at : List.of(CallbackEvent.Stream, CallbackEvent.Stop, CallbackEvent.Tool)) {
                // For Tool the stream asks for a weather call; otherwise it streams "Hel", "lo"
                // and a stop.
                server.enqueue(at == CallbackEvent.Tool
                        ? sse("{\"choices\":[{\"delta\":{\"tool_calls\":[{\"id\":\"c1\",\"function\":{\"name\":\"weather\",\"arguments\":\"{}\"}}]}}]}",
                              "{\"choices\":[{\"delta\":{},\"finish_reason\":\"tool_calls\"}]}")
                        : sse("{\"choices\":[{\"delta\":{\"content\":\"Hel\"}}]}", "{\"choices\":[{\"delta\":{\"content\":\"lo\"}}]}",
                              "{\"choices\":[{\"delta\":{},\"finish_reason\":\"stop\"}]}"));
                // This second response serves the later call(); for Stop it carries a
                // finish_reason so a Stop event also fires in the non-streaming run.
                server.enqueue(json(at == CallbackEvent.Tool ? TOOL_REPLY : "{\"choices\":[{\"message\":{\"content\":\"Hi\"}"
                        + (at == CallbackEvent.Stop ? ",\"finish_reason\":\"stop\"" : "") + "}]}"));
                List<CallbackEvent> events = new ArrayList<>();
                Requesting requesting = client.request().message("user", "hi").tool(weather())
                        .callback((event, param, running, sender) -> {
                            events.add(event);
                            return event == at ? NextResult.Exit : NextResult.Default;
                        });
                requesting.flux().collectList().block(Duration.ofSeconds(10));
                while (dispatcher.runningCallsCount() > 0) Thread.sleep(10);
                // Checked only after the calls are finished, so a late emission would already have
                // been recorded.
                assertEquals(List.of(), dropped, at.toString());
                events.clear();
                // The same Requesting is reused for call, and an Exit must still produce exactly
                // one End.
                requesting.call();
                assertEquals(1, events.stream().filter(e -> e == CallbackEvent.End).count(), at + ": " + events);
            }
        } finally {
            // Hooks are global to Reactor, so the drop handler is removed even when an assertion
            // fails.
            Hooks.resetOnNextDropped();
        }
    }

    /**
     * An inner, non-static class so chat() can use this test's client.
     */
    @RestController
    class ChatController {
        @GetMapping("/chat")
        SseEmitter chat() {
            return client.request().message("user", "hi").stream();
        }
    }

    @Test
    void streamDeliversMessageEventsUnderSpringMvc() throws Exception {
        server.enqueue(sse("{\"choices\":[{\"delta\":{\"role\":\"assistant\",\"content\":\"Hel\"}}]}",
                "{\"choices\":[{\"delta\":{\"content\":\"lo\"}}]}",
                "{\"choices\":[{\"delta\":{},\"finish_reason\":\"stop\"}]}"));
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new ChatController()).build();
        // stream returns before the reply arrives, so the request must start async; getAsyncResult
        // waits up to 10 seconds for the emitter to complete.
        MvcResult result = mvc.perform(get("/chat")).andExpect(request().asyncStarted()).andReturn();
        result.getAsyncResult(10000);
        String body = result.getResponse().getContentAsString();
        assertTrue(body.contains("event:message"), body);
        // Each SSE event is named message and carries a JSON payload whose content builds up from
        // "Hel" to "Hello", ending with a stop event.
        assertTrue(body.contains("\"content\":\"Hel\"") && body.contains("\"content\":\"Hello\"") && body.contains("\"event\":\"stop\""), body);
    }
}
