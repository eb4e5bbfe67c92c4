/*
 * Stand-in for the usage-report collector (not the real collector): a small HTTP server on
 * 127.0.0.1 that takes POST /telemetry/collect, records the body of each report it receives and
 * answers 200, or the status a test configures (so the client's retry after a non-200 can be
 * tested). Started by a test (constructor, start, port, close) or from the command line:
 * main([port], [status]).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UsageCollector implements AutoCloseable {

    public static final String PATH = "/telemetry/collect";

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private volatile int status = 200;

    /** Listens on 127.0.0.1:port; port 0 picks a free one. */
    public UsageCollector(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "usage-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public UsageCollector start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The endpoint to hand to UsageStatsClient (plain http is allowed to 127.0.0.1 only). */
    public String endpoint() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    /** The status every later report is answered with (200 by default). */
    public void answer(int status) {
        this.status = status;
    }

    /** The body of each report received, whatever it was answered with, in arrival order. */
    public List<String> reports() {
        return new ArrayList<>(reports);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            code = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else {
            try (InputStream in = exchange.getRequestBody()) {
                reports.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            code = status;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    /** Command line: [port] [status]; prints each report and serves until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        UsageCollector collector = new UsageCollector(port).start();
        if (args.length > 1) collector.answer(Integer.parseInt(args[1]));
        System.out.println("UsageCollector: endpoint " + collector.endpoint());
        int printed = 0;
        while (true) {
            List<String> now = collector.reports();
            for (; printed < now.size(); printed++) System.out.println(now.get(printed));
            Thread.sleep(500);
        }
    }
}
