/*
 * Sends OCR text bubbles to a chat-completions style HTTP endpoint and turns the reply into
 * translated bubbles, alongside helpers for a connection check, model listing and connection
 * pre-warming. translate builds one prompt for all items and calls translateBatch, then re-sends
 * each id still missing from the shared success map as its own single-item prompt. translateBatch
 * runs the retry loop: it drops request fields a 400 reply names, backs off on 429 and retries one
 * timeout, then hands the body to readChatResponse. readChatResponse feeds content from plain JSON
 * or server-sent events into a ResponseParser. A CancelSignal shared with the caller carries a
 * cancel flag and the in-flight OkHttp call, so a cancel both stops the loops and aborts the call.
 */
package app.translate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvevex.core.OcrItem;
import com.velvevex.core.PipelineError;
import com.velvevex.core.ProviderConfig;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TermPair;
import com.velvevex.core.TranslateStyle;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.core.TranslationResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import app.translate2.Callbacks;

/**
 * Each instance owns one OkHttpClient and its connection pool, and every request made through the
 * instance shares them.
 */
public final class ChatTranslationClient {

    /**
     * Content type of every POST body built by buildRequest.
     */
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");
    /**
     * Upper bound for any single 429 wait, whether it comes from Retry-After or from backoff.
     */
    private static final long MAX_RETRY_DELAY_MS = 4_000L;

    /**
     * Holds the token of the most recently started translate call, or null once that call has
     * finished.
     */
    public final AtomicReference<CancelSignal> activeToken;
    public final OkHttpClient httpClient;
    public final PromptBatching rateLimiter;
    /**
     * Base delay for 429 backoff, doubled for each further retry.
     */
    public final long retryDelayMs;

    public ChatTranslationClient() {
        OkHttpClient client = createHttpClient();
        KindedMarker limiter = new KindedMarker(2);
        this.activeToken = new AtomicReference<>();
        this.httpClient = client != null ? client : createHttpClient();
        this.rateLimiter = limiter;
        this.retryDelayMs = Math.max(0L, 600L);
    }

    /**
     * Returns bubbles in the order of request.items, leaving out ids that got no translation, and
     * adds token counts across the batch and every single-item retry. An empty item list returns
     * an empty result before the config is validated, so a missing key is not reported then.
     * Throws TranslationException for a bad config or a failed first batch, and
     * CancellationException when the token is cancelled.
     */
    public final TranslationResult translate(TranslationRequest request,
                                             Callbacks.BubbleCallback listener,
                                             CancelSignal token) throws TranslationException {
        List<OcrItem> requestItems = request.items;
        ProviderConfig config = request.config;
        long startedNanos = System.nanoTime();
        // The token is published before any work starts; the finally block clears it only if it
        // still holds this token, so the token of an overlapping later call survives.
        activeToken.set(token);

        try {
            if (requestItems.isEmpty()) {
                return new TranslationResult(
                        request.taskId,
                        Collections.<TranslatedBubble>emptyList(),
                        Collections.<TermPair>emptyList(),
                        0, 0,
                        elapsedMillis(startedNanos));
            }

            PipelineError configError = validateConfig(config);
            if (configError != null) {
                throw new TranslationException(configError);
            }

            // Checked after validation so a run cancelled before it starts makes no request.
            throwIfCancelled(token);

            // Null items are skipped; if two items share an id the later one wins here, and the
            // second pass uses that one.
            Map<Integer, OcrItem> itemsById = new LinkedHashMap<>();
            for (OcrItem item : requestItems) {
                if (item != null) {
                    itemsById.put(item.id, item);
                }
            }

            // prompt.ids, not the input list, decides which ids are sent and drives both passes.
            PromptBuilder.PromptResult prompt = PromptBuilder.buildPrompt(
                    new PromptBuilder.TranslateRequest(
                            request.context,
                            request.sourceLang,
                            request.style,
                            request.preserveLayout,
                            request.terms,
                            request.contextLines,
                            request.items));

            // No sendable ids means no request at all and zero tokens.
            if (prompt.ids.isEmpty()) {
                return new TranslationResult(
                        request.taskId,
                        Collections.<TranslatedBubble>emptyList(),
                        Collections.<TermPair>emptyList(),
                        0, 0,
                        elapsedMillis(startedNanos));
            }

            // successMap is handed to the listeners of both passes and is the only source of
            // result bubbles; prodTerms goes only to the first-pass listener and is returned as
            // the result's terms.
            Map<Integer, TranslatedBubble> successMap = new LinkedHashMap<>();
            List<TermPair> prodTerms = new ArrayList<>();
            ResponseParser.ParseListener parseListener = new TranslationCallback(
                    itemsById, request, successMap, listener, prodTerms);

            // A TranslationException here is not caught, so a failed first batch fails the whole
            // call with no partial result.
            TranslationOutput output = translateBatch(config, prompt, token, parseListener);
            int promptTokens = output.promptTokens;
            int completionTokens = output.completionTokens;

            // Second pass. Each prompt id that is known but not yet in successMap gets its own
            // single-item request with no context lines. Cancellation stops the pass, and partial
            // results are still returned.
            for (Integer bubbleId : prompt.ids) {
                if (token.isCancelled()) {
                    break;
                }
                OcrItem item = itemsById.get(bubbleId);
                // Ids with no matching item, or already present from the first pass or an earlier
                // retry, are not re-sent.
                if (item == null || successMap.containsKey(bubbleId)) {
                    continue;
                }
                try {
                    // The retry prompt keeps the context, language, style and terms but carries no
                    // context lines and only this item.
                    PromptBuilder.PromptResult retryPrompt = PromptBuilder.buildPrompt(
                            new PromptBuilder.TranslateRequest(
                                    request.context,
                                    request.sourceLang,
                                    request.style,
                                    request.preserveLayout,
                                    request.terms,
                                    Collections.<String>emptyList(),
                                    Collections.singletonList(item)));
                    ResponseParser.ParseListener retryListener = new SingleBubbleCallback(
                            item, request, successMap, listener);
                    // A CancellationException thrown inside this call is not caught below and
                    // leaves translate.
                    TranslationOutput retryOutput = translateBatch(
                            config, retryPrompt, token, retryListener);
                    promptTokens += retryOutput.promptTokens;
                    completionTokens += retryOutput.completionTokens;
                } catch (TranslationException singleError) {
                    // A failed single retry leaves the item without a translation.
                }
            }

            // Bubbles follow the input order, not the order in which replies arrived.
            List<TranslatedBubble> bubbles = new ArrayList<>(successMap.size());
            for (OcrItem item : requestItems) {
                if (item == null) {
                    continue;
                }
                if (successMap.containsKey(item.id)) {
                    bubbles.add(successMap.get(item.id));
                }
            }
            return new TranslationResult(
                    request.taskId,
                    bubbles,
                    prodTerms,
                    promptTokens,
                    completionTokens,
                    elapsedMillis(startedNanos));
        } finally {
            activeToken.compareAndSet(token, null);
        }
    }

    /**
     * Sends a tiny non-streaming chat request and reports success, elapsed time and any error
     * rather than throwing. A 400 whose text names a field still being sent drops that field and
     * resends; each flag can be cleared once, so at most three requests go out. Example: a 400
     * mentioning temperature sends a second request without it, a following 400 mentioning
     * max_tokens sends a third, and any other failure returns.
     */
    public final ConnectionTestResult testConnection(ProviderConfig config) {
        long startedNanos = System.nanoTime();
        PipelineError configError = validateConfig(config);
        if (configError != null) {
            return new ConnectionTestResult(false, elapsedMillis(startedNanos), configError);
        }

        String url = chatCompletionsUrl(config.baseUrl);
        boolean includeMaxTokens = true;
        boolean includeTemperature = true;

        while (true) {
            // max_tokens 4 keeps the reply short; once includeMaxTokens is off, 0 is passed and
            // the field is left out of the body.
            JsonObject body = buildChatBody(
                    config,
                    "Reply with OK.",
                    "ping",
                    false,
                    includeMaxTokens ? 4 : 0,
                    false,
                    includeTemperature);

            Request request;
            try {
                // OkHttp rejects an unparseable URL with IllegalArgumentException, which is
                // reported as a network error instead of being thrown.
                request = buildRequest(url, config.apiKey, body, false);
            } catch (IllegalArgumentException invalidUrl) {
                return new ConnectionTestResult(
                        false,
                        elapsedMillis(startedNanos),
                        new PipelineError(PipelineError.Code.NETWORK_ERROR,
                                "无效的 Base URL",
                                invalidUrl));
            }

            try (Response response = httpClient.newCall(request).execute()) {
                // Elapsed time covers waiting for the headers, not reading the body.
                long elapsed = elapsedMillis(startedNanos);
                int statusCode = response.code();
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        // The body is read to the end and discarded, so the connection can go back
                        // to the pool.
                        responseBody.string();
                    }
                    return new ConnectionTestResult(true, elapsed, null);
                }

                String bodySnippet = readBodySnippet(response);
                // Only a 400 naming a field still being sent causes a retry; a mention of a field
                // already removed falls through to the error, so this cannot loop.
                if (statusCode == 400) {
                    String lower = bodySnippet.toLowerCase(Locale.ROOT);
                    boolean removeTemp = includeTemperature
                            && lower.contains("temperature");
                    boolean removeMax = includeMaxTokens
                            && lower.contains("max_tokens");
                    if (removeTemp || removeMax) {
                        if (removeTemp) {
                            includeTemperature = false;
                        }
                        if (removeMax) {
                            includeMaxTokens = false;
                        }
                        continue;
                    }
                }
                return new ConnectionTestResult(
                        false,
                        elapsed,
                        toPipelineError(statusCode, bodySnippet));
            } catch (SocketTimeoutException timeout) {
                // Caught before IOException because it is a subclass of it; it gets its own
                // timeout code.
                return new ConnectionTestResult(
                        false,
                        elapsedMillis(startedNanos),
                        new PipelineError(PipelineError.Code.NETWORK_TIMEOUT,
                                "连接超时，请检查网络或 Base URL",
                                timeout));
            } catch (IOException ioError) {
                return new ConnectionTestResult(
        false,
        elapsedMillis(startedNanos),
        new PipelineError(PipelineError.Code.NETWORK_ERROR,
                                "无法连接到翻译服务：" + ioError.getMessage(),
                                ioError));
            }
        }
    }

    public final ModelListResult fetchModels(String baseUrl, String apiKey) {
        if (isBlank(baseUrl)) {
            return ModelListResult.failure(new PipelineError(
                    PipelineError.Code.NETWORK_ERROR, "未配置 Base URL", null));
        }

        String primary = normalizeBaseUrl(baseUrl);
        String primaryModels = primary.endsWith("/models")
                ? primary
                : primary + "/models";

        ModelListResult primaryResult = listModels(primaryModels, apiKey);
        if (primaryResult.success) {
            return primaryResult;
        }

        // Any other failure, such as a timeout, a 401 or a network error, is returned as is.
        if (primaryResult.error == null
                || primaryResult.error.message == null
                || !primaryResult.error.message.contains("404")) {
            return primaryResult;
        }

        String fallback = normalizeBaseUrl(baseUrl);
        if (fallback.endsWith("/v1") || fallback.endsWith("/models")) {
            return primaryResult;
        }
        String fallbackModels = fallback + "/v1/models";
        ModelListResult fallbackResult = listModels(fallbackModels, apiKey);
        return fallbackResult.success ? fallbackResult : primaryResult;
    }

    /**
     * Sends a GET to a model-list URL; Authorization is added only for a non-blank key, so keyless
     * servers can be queried. A 2xx reply with an unreadable body still yields success, with an
     * empty or partial list.
     */
    public final ModelListResult listModels(String url, String apiKey) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .get();
        if (!isBlank(apiKey)) {
            builder.header("Authorization",
                    "Bearer " + apiKey.trim());
        }

        Request request;
        try {
            request = builder.build();
        } catch (IllegalArgumentException invalidUrl) {
            return ModelListResult.failure(new PipelineError(
                    PipelineError.Code.NETWORK_ERROR, "无效的 Base URL", invalidUrl));
        }

        try (Response response = httpClient.newCall(request).execute()) {
            int statusCode = response.code();
            if (!response.isSuccessful()) {
                return ModelListResult.failure(
                        toPipelineError(statusCode, readBodySnippet(response)));
            }
            ResponseBody responseBody = response.body();
            // A missing body is treated as empty and gives an empty list.
            String body = responseBody != null ? responseBody.string() : "";
            List<String> models = parseModelIds(body);
            return new ModelListResult(true, models, null);
        } catch (SocketTimeoutException timeout) {
            return ModelListResult.failure(new PipelineError(
                    PipelineError.Code.NETWORK_TIMEOUT,
                    "获取模型超时，请检查网络或 Base URL",
                    timeout));
        } catch (IOException ioError) {
            return ModelListResult.failure(new PipelineError(
                    PipelineError.Code.NETWORK_ERROR,
                    "获取模型失败：" + ioError.getMessage(),
                    ioError));
        }
    }

    /**
     * Sends one streaming chat request for the prompt and returns what readChatResponse parsed,
     * looping on recoverable failures. A 400 naming stream_options or temperature drops that field
     * and resends, once per field; a 429 waits and resends up to two times; one timeout is retried
     * and a second throws. Any other HTTP error or IOException becomes a TranslationException,
     * except when the token or call was cancelled, which throws CancellationException instead.
     */
    public final TranslationOutput translateBatch(
            ProviderConfig config,
            PromptBuilder.PromptResult prompt,
            CancelSignal token,
            ResponseParser.ParseListener listener) throws TranslationException {
        // Computed once; every attempt reuses the same URL, flags and counters.
        String url = chatCompletionsUrl(config.baseUrl);
        boolean includeUsage = true;
        boolean includeTemperature = true;
        int rateLimitRetries = 0;
        int timeoutRetries = 0;

        while (true) {
            // Checked at the top of every attempt, so a cancel during a wait or between retries
            // stops the loop.
            throwIfCancelled(token);

            JsonObject body = buildChatBody(
                    config,
                    prompt.systemPrompt,
                    prompt.userPrompt,
                    true,
                    0,
                    includeUsage,
                    includeTemperature);

            Request httpRequest;
            try {
                httpRequest = buildRequest(url, config.apiKey, body, true);
            } catch (IllegalArgumentException invalidUrl) {
                throw new TranslationException(new PipelineError(
                        PipelineError.Code.NETWORK_ERROR,
                        "无效的 Base URL",
                        invalidUrl));
            }

            Call call = httpClient.newCall(httpRequest);
            // The call is published before it runs so CancelSignal.cancel can abort it; the check
            // right after covers a cancel that ran just before the set and found no call to abort.
            token.activeCall.set(call);
            if (token.isCancelled()) {
                call.cancel();
            }

            try (Response response = call.execute()) {
                int statusCode = response.code();

                // The 400 body is read once into the snippet, because a response body can only be
                // consumed once.
                if (statusCode == 400) {
                    String bodySnippet = readBodySnippet(response);
                    String lowerBody = bodySnippet.toLowerCase(Locale.ROOT);
                    boolean adjusted = false;
                    if (includeUsage && lowerBody.contains("stream_options")) {
                        includeUsage = false;
                        adjusted = true;
                    }
                    if (includeTemperature && lowerBody.contains("temperature")) {
                        includeTemperature = false;
                        adjusted = true;
                    }
                    if (adjusted) {
                        // continue closes this response through try-with-resources and releases
                        // the call in finally before the next attempt.
                        continue;
                    }
                    throw new TranslationException(
                            toPipelineError(statusCode, bodySnippet));
                }

                if (statusCode == 429) {
                    // Example: rateLimitRetries goes from 0 to 1 to 2 on the first two 429s; the
                    // third 429 sees 2 and throws, so rate limiting sends at most three requests.
                    if (rateLimitRetries >= 2) {
                        throw new TranslationException(
                                toPipelineError(statusCode, readBodySnippet(response)));
                    }
                    rateLimitRetries++;
                    // Retry 1 waits 600 ms and retry 2 waits 1200 ms, unless Retry-After gives
                    // whole seconds, capped at 4000 ms.
                    long delayMs = resolveRetryAfterDelay(response, rateLimitRetries);
                    if (delayMs > 0L) {
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException interrupted) {
                            // Restores the interrupt status; without a cancelled token the wait is
                            // only cut short and the request is sent again.
                            Thread.currentThread().interrupt();
                            if (token.isCancelled()) {
                                throw new CancellationException("Translation cancelled");
                            }
                        }
                        throwIfCancelled(token);
                    }
                    continue;
                }

                // 400 and 429 are handled above, so any other non-2xx status ends here.
                if (!response.isSuccessful()) {
                    throw new TranslationException(
                            toPipelineError(statusCode, readBodySnippet(response)));
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    throw new TranslationException(new PipelineError(
                            PipelineError.Code.NETWORK_ERROR,
                            "翻译服务返回空响应",
                            null));
                }
                // The body is read inside this try, so a timeout or I/O failure while streaming
                // reaches the same catch blocks, and a timeout mid-stream re-sends the whole
                // request.
                return readChatResponse(responseBody, prompt.ids, listener, token);
            } catch (SocketTimeoutException timeout) {
                // SocketTimeoutException must be caught before InterruptedIOException, its
                // superclass; both share timeoutRetries, so together they allow a single retry.
                if (token.isCancelled()) {
                    throw new CancellationException("Translation cancelled");
                }
                if (timeoutRetries >= 1) {
                    throw new TranslationException(new PipelineError(
                            PipelineError.Code.NETWORK_TIMEOUT,
                            "翻译请求超时",
                            timeout));
                }
                timeoutRetries++;
            } catch (InterruptedIOException ioError) {
                // An interrupted exchange counts as a cancellation if either the token or the call
                // was cancelled; otherwise it is treated like a timeout.
                if (token.isCancelled() || call.isCanceled()) {
                    throw new CancellationException("Translation cancelled");
                }
                if (timeoutRetries >= 1) {
                    throw new TranslationException(new PipelineError(
                            PipelineError.Code.NETWORK_TIMEOUT,
                            "翻译请求超时",
                            ioError));
                }
                timeoutRetries++;
            } catch (IOException ioError) {
                // Cancelling an OkHttp call makes it fail with an IOException, so checking the
                // token and the call turns that into a cancellation instead of a network error.
                if (token.isCancelled() || call.isCanceled()) {
                    throw new CancellationException("Translation cancelled");
                }
                throw new TranslationException(new PipelineError(
                        PipelineError.Code.NETWORK_ERROR,
                        "网络请求失败：" + ioError.getMessage(),
                        ioError));
            } finally {
                // Releasing by compareAndSet leaves activeCall alone if a newer call has already
                // replaced it.
                token.releaseCall(call);
            }
        }
    }

    /**
     * Feeds the reply text to a new ResponseParser and snapshots what it collected. A JSON content
     * type means one complete body parsed in a single step; anything else is read line by line as
     * server-sent events. Usage counts come from whichever chunk last carried them and stay 0 if
     * none did. The returned map and list are copies, so later changes to the parser do not show
     * through.
     */
    public static TranslationOutput readChatResponse(
            ResponseBody responseBody,
            List<Integer> expectedIds,
            ResponseParser.ParseListener listener,
            CancelSignal token) throws IOException {
        ResponseParser parser = new ResponseParser(expectedIds, listener);
        // usage[0] holds prompt tokens and usage[1] completion tokens; parseStreamChunk writes
        // into it.
        int[] usage = new int[2];
        String contentType = responseBody.contentType() != null
                ? responseBody.contentType().toString()
                : "";
        // These are the parser's own collections, read only after parsing ends.
        ArrayList<TermPair> terms = parser.terms;
        LinkedHashMap<Integer, String> translations = parser.numberedLines;
        StringBuilder lineBuffer = parser.lineBuffer;

        // Matched with contains so a suffix such as charset=utf-8 still counts as JSON.
        if (contentType.contains("application/json")) {
            String body = responseBody.string();
            parseStreamChunk(body, parser, usage);
            // Flush whatever partial line is still buffered.
            if (!parser.closed) {
                parser.closed = true;
                if (lineBuffer.length() > 0) {
                    parser.handleLine(lineBuffer.toString());
                    lineBuffer.setLength(0);
                }
            }
            return new TranslationOutput(
                    Collections.unmodifiableMap(new LinkedHashMap<>(translations)),
                    Collections.unmodifiableList(new ArrayList<>(terms)),
                    parser.parsedIds(),
                    usage[0],
                    usage[1]);
        }

        BufferedSource source = responseBody.source();
        String line;
        while ((line = source.readUtf8Line()) != null) {
            // Cancellation is checked on every line, so reading stops between events without
            // waiting for the stream to end.
            if (token.isCancelled()) {
                throw new CancellationException("Translation cancelled");
            }

            String trimmed = line.trim();
            // Blank lines separate events and lines starting with a colon are SSE comments;
            // neither carries data.
            if (trimmed.isEmpty() || trimmed.startsWith(":")) {
                continue;
            }
            if (!trimmed.startsWith("data:")) {
                // A bare JSON line without the data: prefix is still parsed; other lines, such as
                // event: lines, are dropped.
                if (trimmed.startsWith("{")) {
                    parseStreamChunk(trimmed, parser, usage);
                }
                continue;
            }

            String data = trimmed.substring("data:".length()).trim();
            if (data.isEmpty()) {
                continue;
            }
            // [DONE] ends reading even if more lines follow.
            if ("[DONE]".equals(data)) {
                break;
            }
            parseStreamChunk(data, parser, usage);
        }

        // Flush whatever partial line is still buffered.
        if (!parser.closed) {
            parser.closed = true;
            if (lineBuffer.length() > 0) {
                parser.handleLine(lineBuffer.toString());
                lineBuffer.setLength(0);
            }
        }
        return new TranslationOutput(
                Collections.unmodifiableMap(new LinkedHashMap<>(translations)),
                Collections.unmodifiableList(new ArrayList<>(terms)),
                parser.parsedIds(),
                usage[0],
                usage[1]);
    }

    /**
     * Parses one JSON chunk, records usage if present and passes the text of choices[0] to the
     * parser. A delta object is used for streamed chunks and message for a full reply; when delta
     * is present, message is not read. Example: a chunk with choices[0].delta.content "Hi" feeds
     * "Hi", while a chunk carrying only usage updates the counts and feeds nothing.
     */
    public static void parseStreamChunk(
            String chunk,
            ResponseParser parser,
            int[] usage) {
        try {
            JsonElement root = JsonParser.parseString(chunk);
            if (!root.isJsonObject()) {
                return;
            }
            JsonObject object = root.getAsJsonObject();

            // Usage is read before the choices checks, so a chunk whose choices are empty or
            // absent still updates the counts.
            if (object.has("usage") && object.get("usage").isJsonObject()) {
                JsonObject usageJson = object.getAsJsonObject("usage");
                if (usageJson.has("prompt_tokens")
                        && !usageJson.get("prompt_tokens").isJsonNull()) {
                    usage[0] = usageJson.get("prompt_tokens").getAsInt();
                }
                if (usageJson.has("completion_tokens")
                        && !usageJson.get("completion_tokens").isJsonNull()) {
                    usage[1] = usageJson.get("completion_tokens").getAsInt();
                }
            }

            if (!object.has("choices") || !object.get("choices").isJsonArray()) {
                return;
            }
            JsonArray choices = object.getAsJsonArray("choices");
            if (choices.size() == 0) {
                return;
            }
            JsonElement choiceElement = choices.get(0);
            if (!choiceElement.isJsonObject()) {
                return;
            }
            JsonObject choice = choiceElement.getAsJsonObject();

            if (choice.has("delta") && choice.get("delta").isJsonObject()) {
                JsonObject delta = choice.getAsJsonObject("delta");
                if (delta.has("content") && !delta.get("content").isJsonNull()) {
                    parser.feed(delta.get("content").getAsString());
                }
            } else if (choice.has("message") && choice.get("message").isJsonObject()) {
                JsonObject message = choice.getAsJsonObject("message");
                if (message.has("content") && !message.get("content").isJsonNull()) {
                    parser.feed(message.get("content").getAsString());
                }
            }
        } catch (RuntimeException ignored) {
            // Ignore malformed stream chunks.
        }
    }

    /**
     * Prefers a positive whole-second Retry-After, converted to milliseconds; a date form, zero or
     * a negative value falls back to backoff. Example: Retry-After 3 gives 3000 ms, and 10 gives
     * 4000 after the cap. Backoff doubles retryDelayMs per retry: index 1 gives 600 ms, 2 gives
     * 1200 ms, 3 gives 2400 ms.
     */
    private long resolveRetryAfterDelay(Response response, int retryIndex) {
        String header = response.header("Retry-After");
        if (!isBlank(header)) {
            try {
                long seconds = Long.parseLong(header.trim());
                if (seconds > 0L) {
                    return Math.min(seconds * 1_000L, MAX_RETRY_DELAY_MS);
                }
            } catch (NumberFormatException ignored) {
                // Ignore and fall back to exponential backoff.
            }
        }
        long exponent = 1L << Math.max(0, retryIndex - 1);
        return Math.min(retryDelayMs * exponent, MAX_RETRY_DELAY_MS);
    }

    /**
     * Fires an asynchronous HEAD request at the models URL and ignores the outcome, so a
     * connection to the host can already be in the pool when translation starts. A null config or
     * a blank base URL does nothing.
     */
    public final void prewarm(ProviderConfig config) {
        if (config == null || isBlank(config.baseUrl)) {
            return;
        }
        String url = normalizeBaseUrl(config.baseUrl);
        if (!url.endsWith("/models")) {
            url = url + "/models";
        }
        Request.Builder builder = new Request.Builder()
                .url(url)
                .head();
        if (!isBlank(config.apiKey)) {
            builder.header("Authorization", "Bearer " + config.apiKey.trim());
        }
        try {
            // QuietResponseCallback closes the response and drops failures, so nothing is reported
            // back.
            httpClient.newCall(builder.build()).enqueue(new QuietResponseCallback());
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * apiKey must be non-null because it is trimmed; callers here check it with validateConfig
     * first. An invalid URL makes OkHttp throw IllegalArgumentException, which callers map to an
     * invalid Base URL error. streamMode only changes the Accept header; the stream field in the
     * body comes from buildChatBody.
     */
    public static Request buildRequest(String url, String apiKey, JsonObject body, boolean streamMode) {
        RequestBody requestBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);
        return new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + apiKey.trim())
                .header("Accept",
                        streamMode ? "text/event-stream" : "application/json")
                .post(requestBody)
                .build();
    }

    /**
     * Builds a chat JSON body with a system message followed by a user message; a blank model
     * falls back to a built-in default name. A maxTokens of 0 or less leaves out max_tokens, and
     * stream_options.include_usage is added only when streaming and includeUsage are both on, so
     * the retry loops drop fields just by flipping these flags. Example: testConnection's first
     * attempt sends stream false, max_tokens 4 and a temperature.
     */
    public static JsonObject buildChatBody(ProviderConfig config,
                                           String systemPrompt,
                                           String userPrompt,
                                           boolean streamMode,
                                           int maxTokens,
                                           boolean includeUsage,
                                           boolean includeTemperature) {
        JsonObject body = new JsonObject();
        body.addProperty("model", isBlank(config.model)
                ? "deepseek-chat"
                : config.model.trim());
        if (includeTemperature) {
            body.addProperty("temperature", config.temperature);
        }
        body.addProperty("stream", streamMode);
        if (maxTokens > 0) {
            body.addProperty("max_tokens", maxTokens);
        }
        if (streamMode && includeUsage) {
            JsonObject streamOptions = new JsonObject();
            streamOptions.addProperty("include_usage", true);
            body.add("stream_options", streamOptions);
        }

        JsonArray messages = new JsonArray();
        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        systemMessage.addProperty("content", systemPrompt);
        messages.add(systemMessage);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userPrompt);
        messages.add(userMessage);

        body.add("messages", messages);
        return body;
    }

    /**
     * Returns the first problem found, or null; a null config counts as a missing API key, and the
     * key is checked before the base URL. Only blankness is checked, not URL syntax.
     */
    public static PipelineError validateConfig(ProviderConfig config) {
        if (config == null || isBlank(config.apiKey)) {
            return new PipelineError(PipelineError.Code.NO_API_KEY, "未配置 API Key", null);
        }
        if (isBlank(config.baseUrl)) {
            return new PipelineError(PipelineError.Code.NETWORK_ERROR, "未配置 Base URL", null);
        }
        return null;
    }

    /**
     * Throws the unchecked CancellationException, so it passes through methods that only declare
     * TranslationException.
     */
    public static void throwIfCancelled(CancelSignal token) {
        if (token.isCancelled()) {
            throw new CancellationException("Translation cancelled");
        }
    }

    /**
     * Maps a status and the response text to a PipelineError. The detail comes from error.message,
     * a string error or a top-level message, otherwise the raw text, and is flattened and cut to
     * 180 chars. 401, 402 and 429 use fixed texts and drop the detail. Example: a 404 with
     * error.message "no such model" gives NETWORK_ERROR with the 404 text followed by that
     * message; a 503 with an empty body gives HTTP 503.
     */
    public static PipelineError toPipelineError(int statusCode, String bodySnippet) {
        String message = "";
        if (!isBlank(bodySnippet)) {
            try {
                JsonElement root = JsonParser.parseString(bodySnippet.trim());
                if (root.isJsonObject()) {
                    JsonObject object = root.getAsJsonObject();
                    if (object.has("error")) {
                        JsonElement error = object.get("error");
                        if (error.isJsonObject()) {
                            message = getStringField(error.getAsJsonObject(), "message");
                        } else if (error.isJsonPrimitive()
                                && error.getAsJsonPrimitive().isString()) {
                            message = error.getAsString().trim();
                        }
                    }
                    if (message.isEmpty()) {
                        message = getStringField(object, "message");
                    }
                }
            } catch (RuntimeException ignored) {
                // A parse failure, like a JSON body without a message, falls back to the raw text.
                message = bodySnippet.trim();
            }
            if (message.isEmpty()) {
                message = bodySnippet.trim();
            }
            message = truncateSnippet(message);
        }

        switch (statusCode) {
            case 401:
                return new PipelineError(PipelineError.Code.INVALID_KEY, "API Key 无效（HTTP 401）", null);
            case 402:
                return new PipelineError(PipelineError.Code.INSUFFICIENT_BALANCE,
                        "账户余额不足（HTTP 402）", null);
            case 404:
                return new PipelineError(PipelineError.Code.NETWORK_ERROR,
                        message.isEmpty()
                                ? "模型或接口不存在（HTTP 404）"
                                : "模型或接口不存在（HTTP 404）：" + message,
                        null);
            case 429:
                return new PipelineError(PipelineError.Code.RATE_LIMITED,
                        "请求频率超限（HTTP 429）", null);
            default:
                return new PipelineError(PipelineError.Code.NETWORK_ERROR,
                        message.isEmpty()
                                ? "HTTP " + statusCode
                                : "HTTP " + statusCode + "：" + message,
                        null);
        }
    }

    /**
     * Line breaks become spaces so the message stays on one line; text over 180 chars is cut to
     * 180 plus an ellipsis, e.g. 200 chars become 181.
     */
    public static String truncateSnippet(String text) {
        String flat = text.replace('\r', ' ').replace('\n', ' ').trim();
        return flat.length() > 180 ? flat.substring(0, 180) + "\u2026" : flat;
    }

    /**
     * Reads the whole body, so it cannot be read again afterwards, and keeps the first 512 chars;
     * a missing body or a read failure gives an empty string.
     */
    public static String readBodySnippet(Response response) {
        ResponseBody body = response.body();
        if (body == null) {
            return "";
        }
        try {
            String text = body.string();
            return text.length() > 512 ? text.substring(0, 512) : text;
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Accepts a bare array, or an object holding a data or models array, with data taking
     * priority. Entries may be strings or objects with an id, falling back to name; blank ids are
     * skipped and duplicates kept once in first-seen order. Example: data holding an object with
     * id a, the string b and an object named a gives [a, b].
     */
    public static List<String> parseModelIds(String body) {
        if (isBlank(body)) {
            return Collections.emptyList();
        }
        Set<String> ids = new LinkedHashSet<>();
        try {
            JsonElement root = JsonParser.parseString(body);
            JsonArray entries;
            if (root.isJsonArray()) {
                entries = root.getAsJsonArray();
            } else if (root.isJsonObject()) {
                JsonObject object = root.getAsJsonObject();
                if (object.has("data") && object.get("data").isJsonArray()) {
                    entries = object.getAsJsonArray("data");
                } else if (object.has("models") && object.get("models").isJsonArray()) {
                    entries = object.getAsJsonArray("models");
                } else {
                    entries = null;
                }
            } else {
                entries = null;
            }
            if (entries != null) {
                for (JsonElement entry : entries) {
                    if (entry == null || entry.isJsonNull()) {
                        continue;
                    }
                    if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
                        String id = entry.getAsString().trim();
                        if (!id.isEmpty()) {
                            ids.add(id);
                        }
                        continue;
                    }
                    if (entry.isJsonObject()) {
                        JsonObject model = entry.getAsJsonObject();
                        String id = getStringField(model, "id");
                        if (id.isEmpty()) {
                            id = getStringField(model, "name");
                        }
                        if (!id.isEmpty()) {
                            ids.add(id);
                        }
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Unparseable model lists yield whatever was collected.
        }
        return Collections.unmodifiableList(new ArrayList<>(ids));
    }

    /**
     * OkHttp's read timeout applies between reads, so a slow but steady stream does not trip it,
     * while a 25 s gap does and reaches translateBatch's timeout retry. Connection-failure retries
     * are off, so every resend goes through translateBatch's own counters.
     */
    public static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(25L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(4, 5L, TimeUnit.MINUTES))
                .retryOnConnectionFailure(false)
                .build();
    }

    /**
     * Copies layout from item.box when present and uses null, false or 0 for each box field
     * otherwise. The language is the detected one unless it is null or AUTO, then fallbackLang,
     * then AUTO. Source text is cleanedText unless blank, then rawText, then an empty string.
     */
    public static TranslatedBubble toTranslatedBubble(
            OcrItem item,
            String translatedText,
            SourceLang fallbackLang) {
        SourceLang lang = item.detectedLang != null
                && item.detectedLang != SourceLang.AUTO
                ? item.detectedLang : fallbackLang;
        String cleaned = !isBlank(item.cleanedText) ? item.cleanedText : item.rawText;
        return new TranslatedBubble(
                item.id,
                item.box != null ? item.box.rect : null,
                item.box != null && item.box.vertical,
                item.box != null ? item.box.bgColor : 0,
                item.box != null ? item.box.fgColor : 0,
                cleaned != null ? cleaned : "",
                translatedText,
                lang != null ? lang : SourceLang.AUTO,
                item.phash,
                false,
                item.box != null ? item.box.textMask : null,
                item.box != null ? item.box.maskWidth : 0,
                item.box != null ? item.box.maskHeight : 0);
    }

    public static String normalizeBaseUrl(String rawUrl) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("/chat/completions")) {
            url = url.substring(0, url.length() - "/chat/completions".length());
        }
        return url;
    }

    public static String chatCompletionsUrl(String rawUrl) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("/chat/completions")) {
            return url;
        }
        return url + "/chat/completions";
    }

    /**
     * Returns the trimmed string form of a primitive field, so numbers come back as text; missing,
     * null or non-primitive fields give an empty string.
     */
    public static String getStringField(JsonObject object, String name) {
        if (object.has(name) && object.get(name).isJsonPrimitive()) {
            return object.get(name).getAsString().trim();
        }
        return "";
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Clamped at zero; System.nanoTime is monotonic, unlike wall-clock time.
     */
    public static long elapsedMillis(long startedNanos) {
        return TimeUnit.NANOSECONDS.toMillis(Math.max(0L, System.nanoTime() - startedNanos));
    }

    public interface PromptBatching {
    }

    public interface TranslationListener {
    }

    /**
     * cancel sets the flag before taking the active call, so a call published afterwards is caught
     * by translateBatch's check right after it sets activeCall.
     */
    public static final class CancelSignal {
        public final AtomicBoolean cancelled = new AtomicBoolean(false);
        public final AtomicReference<Call> activeCall = new AtomicReference<>();

        public final void cancel() {
            cancelled.set(true);
            // getAndSet(null) means a given call is cancelled here at most once, even if cancel
            // runs twice.
            Call call = activeCall.getAndSet(null);
            if (call != null) {
                call.cancel();
            }
        }

        /**
         * Clears the slot only if this call is still the active one, so a stale release cannot
         * drop a newer call.
         */
        public final void releaseCall(Call call) {
            activeCall.compareAndSet(call, null);
        }

        public final boolean isCancelled() {
            return cancelled.get();
        }
    }

    /**
     * Takes its message and cause from the PipelineError, so error must not be null.
     */
    public static final class TranslationException extends Exception {
        public final PipelineError error;

        public TranslationException(PipelineError error) {
            super(error.message, error.cause);
            this.error = error;
        }
    }

    public static final class ConnectionTestResult {
        public final boolean success;
        public final long elapsedMillis;
        public final PipelineError error;

        public ConnectionTestResult(
                boolean success,
                long elapsedMillis,
                PipelineError error) {
            this.success = success;
            this.elapsedMillis = elapsedMillis;
            this.error = error;
        }
    }

    public static final class ModelListResult {
        public final boolean success;
        public final List<String> models;
        public final PipelineError error;

        /**
         * Copies the list into an unmodifiable one and turns null into an empty list, so models is
         * never null.
         */
        public ModelListResult(boolean success, List<String> models, PipelineError error) {
            this.success = success;
            this.models = models == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(models));
            this.error = error;
        }

        public static ModelListResult failure(PipelineError error) {
            return new ModelListResult(false, Collections.<String>emptyList(), error);
        }
    }

    public static final class TranslationRequest {
        public final String taskId;
        public final ProviderConfig config;
        public final String context;
        public final SourceLang sourceLang;
        public final TranslateStyle style;
        public final boolean preserveLayout;
        public final List<TermPair> terms;
        public final List<String> contextLines;
        public final List<OcrItem> items;

        /**
         * Null arguments get defaults: an empty task id, AUTO language, NATURAL style and empty
         * lists; config and context are kept as given and may be null.
         */
        public TranslationRequest(String taskId,
                                  ProviderConfig config,
                                  String context,
                                  SourceLang sourceLang,
                                  TranslateStyle style,
                                  boolean preserveLayout,
                                  List<TermPair> terms,
                                  List<String> contextLines,
                                  List<OcrItem> items) {
            this.taskId = taskId == null ? "" : taskId;
            this.config = config;
            this.context = context;
            this.sourceLang = sourceLang != null ? sourceLang : SourceLang.AUTO;
            this.style = style != null ? style : TranslateStyle.NATURAL;
            this.preserveLayout = preserveLayout;
            this.terms = terms != null ? terms : Collections.<TermPair>emptyList();
            this.contextLines = contextLines != null
                    ? contextLines
                    : Collections.<String>emptyList();
            this.items = items != null ? items : Collections.<OcrItem>emptyList();
        }
    }

    /**
     * Holds one batch's parsed lines keyed by id, the collected terms, the ids the parser reported
     * and the token counts; translate reads only the counts.
     */
    public static final class TranslationOutput {
        public final Map<Integer, String> translations;
        public final List<TermPair> terms;
        public final List<Integer> translatedIds;
        public final int promptTokens;
        public final int completionTokens;

        public TranslationOutput(Map<Integer, String> translations,
                                 List<TermPair> terms,
                                 List<Integer> translatedIds,
                                 int promptTokens,
                                 int completionTokens) {
            this.translations = translations;
            this.terms = terms;
            this.translatedIds = translatedIds;
            this.promptTokens = promptTokens;
            this.completionTokens = completionTokens;
        }
    }

}
