/*
 * Every request passes the bearer-key check before it is routed by path suffix, so a wrong key
 * gets 401 even on an unknown path. A chat request is parsed, then stalled, then possibly failed
 * by the failNext counter, and only after that answered, so a stall also delays a scripted
 * failure. The test hooks are volatile or synchronized fields that are read on each request, so a
 * test may change them while the server runs. requestedIds logs every item id seen, including the
 * ones left out.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the translation provider: a small OpenAI-style chat-completions server on
 * 127.0.0.1 (not the real provider). POST {base}/chat/completions answers plain JSON or an SSE
 * stream as the request's "stream" asks; GET {base}/models lists two models; a wrong bearer key
 * gets 401. Each prompt item line "id (max) text" is answered with one line "id\ttranslation",
 * where the translation is the text reversed behind the marker "译:" (see {@link #translate}).
 * Tests can make it leave an item out, answer with an error status, stall, ignore "stream" or add
 * a "## TERMS" section. From the command line: {@code ChatCompletionsServer [port] [key]}.
 */
public final class ChatCompletionsServer implements AutoCloseable {

    /** Prompt item lines as PromptBuilder writes them: id, suggested max chars, text. */
    private static final Pattern ITEM_LINE = Pattern.compile("^(\\d+) \\((\\d+)\\) (.*)$");
    public static final String MARKER = "译:";

    private final String apiKey;
    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicInteger completionCount = new AtomicInteger();
    private final Set<Integer> leaveOut = Collections.synchronizedSet(new HashSet<>());
    private final List<List<Integer>> requestedIds = Collections.synchronizedList(new ArrayList<>());
    private volatile int failStatus;
    private final AtomicInteger failCount = new AtomicInteger();
    private volatile long stallMillis;
    private volatile boolean ignoreStream;
    private volatile boolean terms;

    public ChatCompletionsServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        this.server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL to put into the provider settings. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The next reply that holds this item leaves it out (once). */
    public void leaveOut(int id) {
        leaveOut.add(id);
    }

    /** The next {@code count} chat requests get this HTTP status with an error body. */
    public void failNext(int status, int count) {
        failStatus = status;
        failCount.set(count);
    }

    /** Every chat request waits this long before it answers (0 = no wait). */
    public void stall(long millis) {
        stallMillis = millis;
    }

    /** Answer plain JSON even when the request asks for a stream. */
    public void ignoreStream(boolean ignore) {
        ignoreStream = ignore;
    }

    /** Append a "## TERMS" section: the first word of each item and its translation. */
    public void terms(boolean on) {
        terms = on;
    }

    /** The item ids of each chat request, in arrival order. */
    public List<List<Integer>> requestedIds() {
        synchronized (requestedIds) {
            return new ArrayList<>(requestedIds);
        }
    }

    /** The fixed rule: the text reversed (by code point) behind a marker. */
    public static String translate(String text) {
        return MARKER + new StringBuilder(text).reverse();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!authorized(ex)) {
                sendError(ex, 401, "Incorrect API key provided.", "invalid_request_error",
                        "invalid_api_key");
            } else if (path.endsWith("/chat/completions") && method.equals("POST")) {
                completions(ex);
            } else if (path.endsWith("/models") && (method.equals("GET") || method.equals("HEAD"))) {
                models(ex);
            } else {
                sendError(ex, 404, "Unknown path " + path, "invalid_request_error", null);
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.equals("Bearer " + apiKey);
    }

    private void models(HttpExchange ex) throws IOException {
        JsonArray data = new JsonArray();
        // The list is fixed to these two ids whatever the key, unlike a provider's real model
        // list.
        for (String id : new String[] {"standin-chat", "standin-reasoner"}) {
            JsonObject model = new JsonObject();
            model.addProperty("id", id);
            model.addProperty("object", "model");
            model.addProperty("owned_by", "standin");
            data.add(model);
        }
        JsonObject body = new JsonObject();
        body.addProperty("object", "list");
        body.add("data", data);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, -1);
            return;
        }
        sendJson(ex, 200, body);
    }

    private void completions(HttpExchange ex) throws IOException {
        JsonObject request;
        try (InputStream in = ex.getRequestBody()) {
            request = JsonParser.parseString(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException badJson) {
            sendError(ex, 400, "Request body is not valid JSON.", "invalid_request_error", null);
            return;
        }
        long stall = stallMillis;
        if (stall > 0) {
            try {
                Thread.sleep(stall);
            } catch (InterruptedException stopped) {
                return;
            }
        }
        if (failCount.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            int status = failStatus;
            switch (status) {
                case 402:
                    sendError(ex, 402, "Insufficient Balance", "unknown_error", "insufficient_balance");
                    break;
                case 429:
                    sendError(ex, 429, "Rate limit reached for requests", "requests", "rate_limit_exceeded");
                    break;
                default:
                    sendError(ex, status, "The server had an error while processing your request.",
                            "server_error", null);
            }
            return;
        }

        String system = "";
        String user = "";
        JsonArray messages = request.has("messages") ? request.getAsJsonArray("messages") : new JsonArray();
        for (JsonElement m : messages) {
            JsonObject message = m.getAsJsonObject();
            String content = message.has("content") ? message.get("content").getAsString() : "";
            // Only the last system message and the last user message are kept, and assistant turns
            // and earlier messages are ignored, whereas a real chat model reads the whole
            // conversation.
            if ("system".equals(message.get("role").getAsString())) {
                system = content;
            } else if ("user".equals(message.get("role").getAsString())) {
                user = content;
            }
        }

        // One reply line per prompt item; an item asked to be left out is skipped once.
        StringBuilder reply = new StringBuilder();
        StringBuilder termLines = new StringBuilder();
        List<Integer> ids = new ArrayList<>();
        for (String line : user.split("\n")) {
            Matcher item = ITEM_LINE.matcher(line);
            if (!item.matches()) {
                continue;
            }
            int id = Integer.parseInt(item.group(1));
            String text = item.group(3);
            ids.add(id);
            if (leaveOut.remove(id)) {
                continue;
            }
            reply.append(id).append('\t').append(translate(text)).append('\n');
            String word = text.trim().split("\\s+")[0];
            termLines.append("- ").append(word).append('=').append(translate(word)).append('\n');
        }
        requestedIds.add(Collections.unmodifiableList(ids));
        // A prompt without item lines gets a fixed "OK" rather than an answer to what it asks.
        if (ids.isEmpty()) {
            // Not a translation prompt (the connection test's "ping").
            reply.append("OK");
        } else if (terms) {
            reply.append("## TERMS\n").append(termLines);
        }
        String content = reply.toString();
        // Any model name is accepted and echoed back, whereas a real provider answers an unknown
        // model with 404.
        String model = request.has("model") ? request.get("model").getAsString() : "standin-chat";
        JsonObject usage = new JsonObject();
        // Usage counts characters of the system, user and reply text, not tokens as a real
        // provider does. For example, a 40-character prompt and a 20-character reply give 40, 20
        // and 60.
        usage.addProperty("prompt_tokens", system.length() + user.length());
        usage.addProperty("completion_tokens", content.length());
        usage.addProperty("total_tokens", system.length() + user.length() + content.length());
        String id = "chatcmpl-standin-" + completionCount.incrementAndGet();

        boolean stream = request.has("stream") && request.get("stream").getAsBoolean() && !ignoreStream;
        if (!stream) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", content);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonObject body = completionObject(id, "chat.completion", model, choice);
            body.add("usage", usage);
            sendJson(ex, 200, body);
            return;
        }

        // SSE: the content in chunks of a few characters, then usage (if asked), then [DONE].
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        writeEvent(out, ": standin stream\n\n");
        // Deltas are fixed five-character slices of the reply rather than model tokens; for
        // example, a 12-character reply streams as 5, 5 and 2.
        for (int i = 0; i < content.length(); i += 5) {
            JsonObject delta = new JsonObject();
            if (i == 0) {
                delta.addProperty("role", "assistant");
            }
            delta.addProperty("content", content.substring(i, Math.min(content.length(), i + 5)));
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("delta", delta);
            choice.add("finish_reason", null);
            writeEvent(out, "data: " + completionObject(id, "chat.completion.chunk", model, choice) + "\n\n");
        }
        JsonObject last = new JsonObject();
        last.addProperty("index", 0);
        last.add("delta", new JsonObject());
        last.addProperty("finish_reason", "stop");
        writeEvent(out, "data: " + completionObject(id, "chat.completion.chunk", model, last) + "\n\n");
        JsonObject options = request.has("stream_options") ? request.getAsJsonObject("stream_options") : null;
        if (options != null && options.has("include_usage") && options.get("include_usage").getAsBoolean()) {
            JsonObject usageChunk = new JsonObject();
            usageChunk.addProperty("id", id);
            usageChunk.addProperty("object", "chat.completion.chunk");
            usageChunk.addProperty("model", model);
            usageChunk.add("choices", new JsonArray());
            usageChunk.add("usage", usage);
            writeEvent(out, "data: " + usageChunk + "\n\n");
        }
        writeEvent(out, "data: [DONE]\n\n");
        out.close();
    }

    private static JsonObject completionObject(String id, String object, String model, JsonObject choice) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("object", object);
        body.addProperty("created", System.currentTimeMillis() / 1000L);
        body.addProperty("model", model);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        body.add("choices", choices);
        return body;
    }

    private static void writeEvent(OutputStream out, String event) throws IOException {
        out.write(event.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void sendError(HttpExchange ex, int status, String message, String type, String code)
            throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("param", (String) null);
        error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(ex, status, body);
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Command line: [port (default 8787)] [api key (default test-key)]; runs until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        String key = args.length > 1 ? args[1] : "test-key";
        ChatCompletionsServer standin = new ChatCompletionsServer(port, key);
        standin.start();
        System.out.println("Chat-completions stand-in on " + standin.baseUrl() + " (key " + key + ")");
        Thread.currentThread().join();
    }
}
