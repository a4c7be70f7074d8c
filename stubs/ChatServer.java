/*
 * ChatServer: a local stand-in for a chat-completion service (OpenAI-style
 * and a few other products). The real service is an outside server that
 * can't be had here, so this small program answers the same URL layouts
 * with replies computed from each request, letting ChatClient/Requesting
 * code be run locally.
 *
 * Start it (after `mvn -B test-compile` or `mvn -B compile` has written
 * target/classpath.txt):
 *
 *     java -cp "$(cat target/classpath.txt)" stubs/ChatServer.java 8089
 *
 * Uses only the JDK's HttpServer and fastjson2.
 */

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves each POST to a recognised path by building a reply from the request instead of running a
 * model. A trailing tool message gives "Tool <name> returned: <content>". A user turn that offers
 * tools in the chat/completions layout gives a call to the first tool, with every declared
 * parameter set to the user's text. Anything else gives "Echo: " plus the latest user text. Only
 * the chat/completions layout can stream, and it sends the text or the call arguments in up to
 * three chunks before [DONE].
 */
public class ChatServer {

    private static final AtomicLong COUNTER = new AtomicLong();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ChatServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ChatServer listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String layout = null;
            if (path.endsWith("/chat/completions")) {
                layout = "openai";
            } else if (path.equals("/v1/messages")) {
                layout = "claude";
            } else if (path.contains(":generateContent")) {
                layout = "gemini";
            } else if (path.equals("/v1/services/aigc/text-generation/generation")) {
                layout = "qianwen";
            }
            if (layout == null || !"POST".equals(ex.getRequestMethod())) {
                sendJson(ex, 404, error("not found: " + ex.getRequestMethod() + " " + path));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject req;
            try {
                req = JSON.parseObject(body);
            } catch (RuntimeException e) {
                req = null;
            }
            if (req == null) {
                sendJson(ex, 400, error("bad JSON body"));
                return;
            }
            answer(ex, layout, req);
        } catch (Exception e) {
            try {
                sendJson(ex, 500, error(String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
                // headers may already be sent (streaming); nothing more to do
            }
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, String layout, JSONObject req) throws IOException {
        // Turns are read only from a top-level messages array in every layout. Gemini requests put
        // their turns under contents, so for that layout this stub sees no turns and echoes an
        // empty string, where the real service answers the contents.
        JSONArray messages = req.getJSONArray("messages");
        if (messages == null) {
            messages = new JSONArray();
        }
        JSONObject last = messages.isEmpty() ? new JSONObject() : messages.getJSONObject(messages.size() - 1);
        String model = req.getString("model");
        String id = "chatcmpl-" + COUNTER.incrementAndGet();

        String text = null;
        JSONObject tool = null;
        if ("tool".equals(last.getString("role"))) {
            text = "Tool " + toolName(messages, last) + " returned: " + content(last);
        } else {
            JSONArray tools = req.getJSONArray("tools");
            if ("openai".equals(layout) && tools != null && !tools.isEmpty()
                    && "user".equals(last.getString("role"))) {
                // The stub always calls the first offered tool when the last turn is a user turn,
                // whereas the real service decides whether to call a tool at all.
                tool = tools.getJSONObject(0).getJSONObject("function");
            } else {
                text = "Echo: " + lastUserContent(messages, last);
            }
        }

        String callId = null;
        String arguments = null;
        if (tool != null) {
            callId = "call_" + COUNTER.incrementAndGet();
            arguments = arguments(tool, content(last));
        }

        if ("openai".equals(layout) && req.getBooleanValue("stream")) {
            stream(ex, id, model, text, tool == null ? null : tool.getString("name"), callId, arguments);
            return;
        }

        // No usage or token counts are returned in any layout, although the real chat/completions
        // response carries a usage object.
        JSONObject resp = new JSONObject();
        if ("openai".equals(layout)) {
            JSONObject message = new JSONObject();
            message.put("role", "assistant");
            message.put("content", text);
            if (tool != null) {
                message.put("tool_calls", JSONArray.of(toolCall(callId, tool.getString("name"), arguments)));
            }
            JSONObject choice = new JSONObject();
            choice.put("index", 0);
            choice.put("message", message);
            choice.put("finish_reason", tool != null ? "tool_calls" : "stop");
            resp.put("id", id);
            resp.put("object", "chat.completion");
            resp.put("model", model);
            resp.put("choices", JSONArray.of(choice));
        } else if ("claude".equals(layout)) {
            resp.put("id", "msg_" + COUNTER.incrementAndGet());
            resp.put("type", "message");
            resp.put("role", "assistant");
            resp.put("content", JSONArray.of(JSONObject.of("type", "text", "text", text)));
            resp.put("stop_reason", "end_turn");
        } else if ("gemini".equals(layout)) {
            JSONObject contentObj = JSONObject.of("role", "model", "parts", JSONArray.of(JSONObject.of("text", text)));
            resp.put("candidates", JSONArray.of(JSONObject.of("content", contentObj, "finishReason", "STOP")));
        } else {
            resp.put("output", JSONObject.of("text", text, "finish_reason", "stop"));
        }
        sendJson(ex, 200, resp);
    }

    private static void stream(HttpExchange ex, String id, String model, String text,
                               String toolName, String callId, String arguments) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        if (toolName == null) {
            List<String> pieces = split(text, 3);
            for (int i = 0; i < pieces.size(); i++) {
                JSONObject delta = new JSONObject();
                if (i == 0) {
                    delta.put("role", "assistant");
                }
                delta.put("content", pieces.get(i));
                writeChunk(out, id, model, delta, null);
            }
            writeChunk(out, id, model, new JSONObject(), "stop");
        } else {
            List<String> pieces = split(arguments, 3);
            for (int i = 0; i < pieces.size(); i++) {
                JSONObject delta = new JSONObject();
                JSONObject call;
                if (i == 0) {
                    delta.put("role", "assistant");
                    call = toolCall(callId, toolName, pieces.get(i));
                } else {
                    call = JSONObject.of("function", JSONObject.of("arguments", pieces.get(i)));
                }
                delta.put("tool_calls", JSONArray.of(call));
                writeChunk(out, id, model, delta, null);
            }
            writeChunk(out, id, model, new JSONObject(), "tool_calls");
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        out.close();
    }

    private static void writeChunk(OutputStream out, String id, String model, JSONObject delta,
                                   String finishReason) throws IOException {
        JSONObject choice = new JSONObject();
        choice.put("delta", delta);
        if (finishReason != null) {
            choice.put("finish_reason", finishReason);
        }
        JSONObject chunk = new JSONObject();
        chunk.put("id", id);
        chunk.put("object", "chat.completion.chunk");
        if (model != null) {
            chunk.put("model", model);
        }
        chunk.put("choices", JSONArray.of(choice));
        out.write(("data: " + chunk.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static JSONObject toolCall(String callId, String name, String arguments) {
        JSONObject function = JSONObject.of("name", name, "arguments", arguments);
        return JSONObject.of("id", callId, "type", "function", "function", function);
    }

    /** JSON text of an object giving each declared parameter the user's text. */
    private static String arguments(JSONObject function, String userText) {
        JSONObject args = new JSONObject();
        JSONObject params = function.getJSONObject("parameters");
        JSONObject props = params == null ? null : params.getJSONObject("properties");
        if (props != null) {
            for (String key : props.keySet()) {
                args.put(key, userText);
            }
        }
        return args.toJSONString();
    }

    private static String toolName(JSONArray messages, JSONObject toolMsg) {
        String name = toolMsg.getString("name");
        if (name != null) {
            return name;
        }
        String callId = toolMsg.getString("tool_call_id");
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONArray calls = messages.getJSONObject(i).getJSONArray("tool_calls");
            if (calls == null) {
                continue;
            }
            for (int j = 0; j < calls.size(); j++) {
                JSONObject call = calls.getJSONObject(j);
                if (callId != null && callId.equals(call.getString("id"))) {
                    JSONObject function = call.getJSONObject("function");
                    return function != null ? function.getString("name") : call.getString("name");
                }
            }
        }
        return "unknown";
    }

    private static String lastUserContent(JSONArray messages, JSONObject last) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.getString("role"))) {
                return content(m);
            }
        }
        return content(last);
    }

    private static String content(JSONObject message) {
        Object c = message.get("content");
        if (c == null) {
            return "";
        }
        return c instanceof String ? (String) c : JSON.toJSONString(c);
    }

    /** Splits s into up to n pieces of about equal length, never inside a surrogate pair. */
    private static List<String> split(String s, int n) {
        List<String> pieces = new ArrayList<>();
        int size = Math.max(1, (s.length() + n - 1) / n);
        int start = 0;
        while (start < s.length()) {
            int end = Math.min(s.length(), start + size);
            if (end < s.length() && Character.isHighSurrogate(s.charAt(end - 1))) {
                end++;
            }
            pieces.add(s.substring(start, end));
            start = end;
        }
        if (pieces.isEmpty()) {
            pieces.add(s);
        }
        return pieces;
    }

    private static JSONObject error(String message) {
        return JSONObject.of("error", JSONObject.of("message", message));
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = JSON.toJSONString(body, JSONWriter.Feature.WriteMapNullValue)
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
