/*
 * Runs ChatTranslationClient against a local ChatCompletionsServer that checks a fixed key and
 * records the ids asked for in each request. Each test sends one request of three Japanese-source
 * items with ids 7 to 9, and reads both the final result and the bubbles streamed through the
 * callback. The server can be told to answer plain JSON instead of SSE, to leave an id out, to
 * suggest terms, to fail the next requests with a status code, or to stall. Each outcome is
 * checked against the app's error codes.
 */
package app.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvevex.core.OcrItem;
import com.velvevex.core.PipelineError;
import com.velvevex.core.ProviderConfig;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TermPair;
import com.velvevex.core.TranslateStyle;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.core.TranslationResult;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ChatCompletionsServer;

/** The chat translation client against the chat-completions stand-in, through the provider base URL. */
public class ChatTranslationClientTest {
    /**
     * The only key the server accepts. Any other key is rejected as invalid.
     */
    private static final String KEY = "sk-standin";
    /**
     * The last text mixes Latin letters and digits, which is where the server's suggested "3D"
     * term comes from.
     */
    private static final String[] TEXTS = {"こんにちは", "ありがとう ございます", "3D glasses"};

    private ChatCompletionsServer server;
    private ChatTranslationClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl() reports it.
        server = new ChatCompletionsServer(0, KEY);
        server.start();
        client = new ChatTranslationClient();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ProviderConfig config(String baseUrl, String key) {
        return new ProviderConfig("Stand-in", baseUrl, key, "standin-chat", 1.3f);
    }

    private TranslationResult translate(String baseUrl, String key, List<TranslatedBubble> streamed)
            throws ChatTranslationClient.TranslationException {
        List<OcrItem> items = new ArrayList<>();
        for (int i = 0; i < TEXTS.length; i++) {
            // Ids start at 7, so a result that used list positions instead of the sent ids would
            // fail the checks.
            items.add(new OcrItem(7 + i, null, TEXTS[i], TEXTS[i], SourceLang.JA, 100 + i, 12));
        }
        ChatTranslationClient.TranslationRequest request = new ChatTranslationClient.TranslationRequest(
                "page-1", config(baseUrl, key), "realtime", SourceLang.JA, TranslateStyle.NATURAL,
                true, Collections.<TermPair>emptyList(), Collections.singletonList("a => b"), items);
        // streamed::add collects bubbles as the client emits them. The cancel signal is never
        // triggered here.
        return client.translate(request, streamed::add, new ChatTranslationClient.CancelSignal());
    }

    /**
     * Results must come back in request order, each with its own id and the server's translation
     * of its text.
     */
    private void assertAllTranslated(TranslationResult result) {
        assertEquals(TEXTS.length, result.bubbles.size());
        for (int i = 0; i < TEXTS.length; i++) {
            assertEquals(7 + i, result.bubbles.get(i).id);
            assertEquals(ChatCompletionsServer.translate(TEXTS[i]), result.bubbles.get(i).translatedText);
        }
    }

    @Test
    public void batchComesBackPerIdOverSseAndJson() throws Exception {
        List<TranslatedBubble> streamed = new ArrayList<>();
        TranslationResult sse = translate(server.baseUrl(), KEY, streamed);
        assertAllTranslated(sse);
        // Over SSE each of the three bubbles is also delivered through the callback.
        assertEquals(TEXTS.length, streamed.size());
        assertTrue(sse.promptTokens > 0 && sse.completionTokens > 0);

        // Makes the server answer with a single JSON body even when streaming is requested.
        server.ignoreStream(true);
        // A base URL that already ends in the endpoint path, with a trailing slash, must still
        // reach the same endpoint.
        TranslationResult json = translate(server.baseUrl() + "/chat/completions/", KEY, new ArrayList<>());
        assertAllTranslated(json);
        assertTrue(json.completionTokens > 0);
        // Two requests, the SSE one and the JSON one, each carrying the full batch.
        assertEquals(Arrays.asList(Arrays.asList(7, 8, 9), Arrays.asList(7, 8, 9)), server.requestedIds());
    }

    @Test
    public void leftOutItemIsRetriedAloneAndTermsAreKept() throws Exception {
        // The server's reply omits id 8, so the client sends a second request for that id alone.
        // Its bubble is streamed last.
        server.leaveOut(8);
        server.terms(true);
        List<TranslatedBubble> streamed = new ArrayList<>();
        TranslationResult result = translate(server.baseUrl(), KEY, streamed);
        assertAllTranslated(result);
        assertEquals(Arrays.asList(Arrays.asList(7, 8, 9), Arrays.asList(8)), server.requestedIds());
        assertEquals(8, streamed.get(streamed.size() - 1).id);
        // Suggested terms keep the server's order and carry the false flag.
        assertEquals(Arrays.asList(
                new TermPair("こんにちは", ChatCompletionsServer.translate("こんにちは"), false),
                new TermPair("3D", ChatCompletionsServer.translate("3D"), false)), result.suggestedTerms);
    }

    private PipelineError.Code failure(String baseUrl, String key) {
        try {
            translate(baseUrl, key, new ArrayList<>());
            // fail() throws an AssertionError that the catch does not take, so the null return is
            // reached only to satisfy the compiler.
            fail("expected a TranslationException");
            return null;
        } catch (ChatTranslationClient.TranslationException e) {
            return e.error.code;
        }
    }

    @Test
    public void errorsMapToTheAppCodes() throws Exception {
        assertEquals(PipelineError.Code.INVALID_KEY, failure(server.baseUrl(), "sk-wrong"));
        server.failNext(402, 1);
        assertEquals(PipelineError.Code.INSUFFICIENT_BALANCE, failure(server.baseUrl(), KEY));
        // 429 is retried twice before it is reported.
        server.failNext(429, 3);
        assertEquals(PipelineError.Code.RATE_LIMITED, failure(server.baseUrl(), KEY));
        // A single 500 already ends up as NETWORK_ERROR.
        server.failNext(500, 1);
        assertEquals(PipelineError.Code.NETWORK_ERROR, failure(server.baseUrl(), KEY));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed as soon as the port is read, so nothing is listening there and
            // the connection fails.
            closedPort = socket.getLocalPort();
        }
        assertEquals(PipelineError.Code.NETWORK_ERROR, failure("http://127.0.0.1:" + closedPort, KEY));

        // A stall past the read timeout (shortened here from 25 s) is retried once, then reported.
        java.lang.reflect.Field http = ChatTranslationClient.class.getField("httpClient");
        http.setAccessible(true);
        // The public field is replaced with a copy of the client whose read timeout is 300 ms.
        http.set(client, client.httpClient.newBuilder().readTimeout(300, TimeUnit.MILLISECONDS).build());
        // A 1500 ms stall is longer than the 300 ms timeout on both the first try and the retry,
        // so the call ends in NETWORK_TIMEOUT.
        server.stall(1500);
        assertEquals(PipelineError.Code.NETWORK_TIMEOUT, failure(server.baseUrl(), KEY));
    }
}
