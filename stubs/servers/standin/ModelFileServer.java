/*
 * Stand-in for the model download hosts (huggingface.co and its mirror): a small HTTP file server
 * on 127.0.0.1 that serves one folder. GET answers a Range request with 206 and Content-Range, so
 * a download resumes from its .part file, and cutNextResponseAfter lets a test break the next body
 * halfway (the connection is closed after that many bytes) and pauseNextResponseAfter hold it
 * halfway until release(). Started by a test (constructor, start, port, close) or from the command
 * line: main(folder, port).
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModelFileServer implements Closeable {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File root;
    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "model-file-server");
        thread.setDaemon(true);
        return thread;
    });
    /** Body bytes the next response sends before the connection is dropped; -1 sends it whole. */
    private final AtomicLong cutNext = new AtomicLong(-1L);
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** Body bytes the next response sends before it waits for release(); -1 waits for nothing. */
    private final AtomicLong pauseNext = new AtomicLong(-1L);
    private volatile CountDownLatch paused = new CountDownLatch(0);

    /** Serves root on 127.0.0.1:port; port 0 picks a free one. */
    public ModelFileServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public ModelFileServer start() {
        workers.execute(this::acceptLoop);
        return this;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The next response declares its full length but sends only this many body bytes. */
    public void cutNextResponseAfter(long bytes) {
        cutNext.set(bytes);
    }

    /** The next response sends this many body bytes, then waits until release() (a download in flight). */
    public void pauseNextResponseAfter(long bytes) {
        paused = new CountDownLatch(1);
        pauseNext.set(bytes);
    }

    public void release() {
        paused.countDown();
    }

    /** Each request as "GET /path" plus " bytes=N-" when it carried a Range, in arrival order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        workers.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                workers.execute(() -> serve(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One request per connection; the answer carries Connection: close. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? URI.create(parts[1]).getPath() : "/";
            requests.add(parts[0] + " " + path + (range != null ? " " + range : ""));
            OutputStream out = s.getOutputStream();
            if (!"GET".equals(parts[0])) {
                writeHead(out, 405, "Method Not Allowed", 0, null);
                return;
            }
            File file = new File(root, path).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                writeHead(out, 404, "Not Found", 0, null);
                return;
            }
            long length = file.length();
            long start = 0L;
            long end = length - 1;
            int code = 200;
            Matcher m = range != null ? RANGE.matcher(range) : null;
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0L, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                if (start >= length || start > end) {
                    writeHead(out, 416, "Range Not Satisfiable", 0, "bytes */" + length);
                    return;
                }
                code = 206;
            }
            long count = end - start + 1;
            writeHead(out, code, code == 206 ? "Partial Content" : "OK", count,
                    code == 206 ? "bytes " + start + "-" + end + "/" + length : null);
            long cut = cutNext.getAndSet(-1L);
            long toSend = cut >= 0 ? Math.min(cut, count) : count;
            long pauseAfter = pauseNext.getAndSet(-1L);
            long sent = 0L;
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                byte[] buffer = new byte[16 * 1024];
                while (toSend > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, toSend));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    toSend -= read;
                    sent += read;
                    if (pauseAfter >= 0 && sent >= pauseAfter) {
                        out.flush();
                        pauseAfter = -1L;
                        paused.await(30, TimeUnit.SECONDS);
                    }
                }
            }
            out.flush();
        } catch (IOException | InterruptedException ignored) {
            // The client went away; nothing to answer.
        }
    }

    private static void writeHead(OutputStream out, int code, String reason, long length,
                                  String contentRange) throws IOException {
        StringBuilder head = new StringBuilder()
                .append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
                .append("Content-Type: application/octet-stream\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Content-Length: ").append(length).append("\r\n")
                .append("Connection: close\r\n");
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Command line: folder [port]; serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ModelFileServer <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        ModelFileServer server = new ModelFileServer(new File(args[0]), port).start();
        System.out.println(String.format(Locale.ROOT, "ModelFileServer serving %s at %s/",
                server.root, server.baseUrl()));
        Thread.currentThread().join();
    }
}
