/*
 * Exercises DownloadTask against a com.sun HttpServer on a loopback port, whose handler records
 * each request's method, path, Range, X-Client, Content-Type and body in requests and then answers
 * according to the path. run creates a task with a Result listener, lets the test configure and
 * start it, and blocks in AppDriver.waitFor until a finished or error callback sets done. Each
 * test then checks the recorded callbacks against the recorded requests, the served bytes and, for
 * file downloads, the file on disk and how many descriptors still point at it. A fresh server and
 * thread pool are started before every test and stopped after it, and JUnit gives each test a new
 * instance, so requests starts empty each time.
 */
package de.velravik.mietpreisapp.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.velravik.mietpreisapp.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** DownloadTask against a local HTTP server; the callbacks arrive on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /** What the server received. */
    static class Request {
        /**
         * Header fields stay null when the request lacked that header; the resume tests rely on
         * range being null for a plain GET.
         */
        String method, path, range, client, contentType;
        byte[] body;
    }

    /** Records the listener's callbacks. */
    static class Result implements DownloadListener {
        /**
         * Fields are volatile so that a write made in a callback is seen by the thread polling
         * done in AppDriver.waitFor, whichever thread the callback ran on.
         */
        volatile boolean started, done;
        volatile String text;
        volatile Object obj;
        volatile Integer error;
        /**
         * Holds only the latest progress report as {read, length}; it stays null when no progress
         * was reported, which the skip case checks.
         */
        volatile long[] progress;
        @Override public void downloadStarted() { started = true; }
        @Override public void downloadProgress(long read, long length) { progress = new long[] {read, length}; }
        /**
         * Both terminal callbacks set done, so run returns on success and on failure alike; obj
         * echoes the context object passed to startDownload.
         */
        @Override public void downloadFinished(String result, Object o) { text = result; obj = o; done = true; }
        @Override public void downloadError(int status, Object o) { error = status; obj = o; done = true; }
    }

    /**
     * The pattern does not repeat at a 256-byte shift: i*7 alone would, but the i/251 term adds 1
     * or 2 after such a shift, so data written at a wrong offset fails the array comparison.
     */
    private static final byte[] FILE = new byte[20000];
    static {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 7 + i / 251);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A copy-on-write list because handler threads from the executor append while the test thread
     * reads.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the running server;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getPath();
            r.range = exchange.getRequestHeaders().getFirst("Range");
            r.client = exchange.getRequestHeaders().getFirst("X-Client");
            r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The body is read in full before answering, so the POST tests can inspect it
            // afterwards.
            r.body = exchange.getRequestBody().readAllBytes();
            requests.add(r);
            try {
                respond(exchange, r);
            } catch (IOException e) {
                // the client may drop the length probe's body
            } finally {
                // Closing in finally ends the exchange even when writing the answer failed.
                exchange.close();
            }
        });
        // A cached pool gives each exchange its own thread, so the /slow handler sleeping 3
        // seconds does not hold up other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // shutdownNow interrupts a handler still sleeping in /slow; sleep then returns early and
        // keeps the interrupt flag set.
        executor.shutdownNow();
    }

    private void respond(HttpExchange ex, Request r) throws IOException {
        // Paths not listed get status 500 with no body and no Content-Type.
        switch (r.path) {
            case "/text": send(ex, 200, "text/plain; charset=UTF-8", "Grüße aus Kalvenstedt: 9,30 €".getBytes(UTF_8)); break;
            case "/latin1": send(ex, 200, "text/plain; Charset=ISO-8859-1", "Mühlenfeld 8,80".getBytes(ISO_8859_1)); break;
            case "/plain": send(ex, 200, "text/plain", "Mühlenfeld".getBytes(UTF_8)); break;
            case "/busy": send(ex, 503, "text/plain", "busy".getBytes(UTF_8)); break;
            case "/post": send(ex, 200, "text/plain; charset=UTF-8", "ok".getBytes(UTF_8)); break;
            case "/slow":
                // Three seconds is well above the 300 ms timeout and the 2500 ms bound in the
                // timeout test.
                sleep(3000);
                send(ex, 200, "text/plain", "late".getBytes(UTF_8));
                break;
            case "/norange": send(ex, 200, "application/octet-stream", FILE); break; // ignores the Range
            case "/stream": // no Content-Length (chunked)
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(FILE);
                break;
            case "/file":
                if (r.range == null) {
                    send(ex, 200, "application/octet-stream", FILE);
                } else {
                    // Only the open-ended form "bytes=N-" is understood: for "bytes=5000-" the
                    // regex leaves "5000", Content-Range becomes "bytes 5000-19999/20000" and the
                    // 206 body holds the last 15000 bytes.
                    int from = Integer.parseInt(r.range.replaceAll("bytes=(\\d+)-", "$1"));
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length);
                    send(ex, 206, "application/octet-stream", Arrays.copyOfRange(FILE, from, FILE.length));
                }
                break;
            default: send(ex, 500, null, new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().add("Content-Type", contentType);
        }
        // For HttpExchange a length of -1 means no body, whereas 0 would switch to chunked
        // encoding, so an empty body must map to -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared when it threw.
            Thread.currentThread().interrupt();
        }
    }

    /** The descriptors this process holds open on the file (Linux). */
    private static long openHandles(File file) throws IOException {
        // Resolving the real path lets it match the link targets under /proc/self/fd even when the
        // temporary folder is reached through a symbolic link.
        Path real = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    return false; // closed meanwhile
                }
            }).count();
        }
    }

    private String url(String path) {
        // Valid only after startServer, since the port is the one the started server bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sets a 5000 ms timeout before calling start, so a test may lower it in its lambda; blocks
     * until done and returns the listener with everything it recorded.
     */
    private static Result run(Consumer<DownloadTask> start) {
        Result result = new Result();
        DownloadTask task = new DownloadTask(result);
        task.setDownloadTimeout(5000);
        start.accept(task);
        AppDriver.waitFor("the download", () -> result.done);
        return result;
    }

    @Test
    public void textDownloadDecodesBodyAndSendsHeaders() {
        Result r = run(t -> {
            t.addHeader("X-Client", "mietpreisapp");
            t.startDownload("ctx", url("/text"));
        });
        // Headers added before startDownload must reach the server, and the context object comes
        // back unchanged alongside the decoded text.
        assertTrue(r.started);
        assertNull(r.error);
        assertEquals("Grüße aus Kalvenstedt: 9,30 €", r.text);
        assertEquals("ctx", r.obj);
        assertEquals("GET", requests.get(0).method);
        assertEquals("mietpreisapp", requests.get(0).client);
    }

    @Test
    public void textDownloadCharsetsAndStatus() {
        // The parameter is spelled "Charset" here, so the test expects it to be matched regardless
        // of case.
        assertEquals("Mühlenfeld 8,80", run(t -> t.startDownload(url("/latin1"))).text);
        // Without a charset parameter the expected text is the UTF-8 bytes decoded with the
        // platform default charset, so the task is expected to fall back to that default.
        assertEquals(new String("Mühlenfeld".getBytes(UTF_8), Charset.defaultCharset()),
                run(t -> t.startDownload(url("/plain"))).text);

        // an error answer is reported with its own status
        Result busy = run(t -> t.startDownload("ctx", url("/busy")));
        assertEquals(Integer.valueOf(503), busy.error);
        assertEquals("ctx", busy.obj);
        // On an error the text stays null while obj still carries the context.
        assertNull(busy.text);
    }

    @Test
    public void fileDownloadResumesPartialFileAndSkipsCompleteOne() throws IOException {
        File file = tmp.newFile("download.bin");
        // A partial file holding the first 5000 bytes: resuming must ask only for bytes=5000- and
        // append, ending identical to FILE.
        Files.write(file.toPath(), Arrays.copyOf(FILE, 5000));
        Result r = run(t -> {
            t.addHeader("X-Client", "mietpreisapp");
            t.setResumeDownload(true);
            t.startDownload(null, url("/file"), file.getPath());
        });
        assertNull(r.error);
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
        assertEquals("bytes=5000-", requests.get(requests.size() - 1).range);
        assertEquals("mietpreisapp", requests.get(requests.size() - 1).client);
        // Zero descriptors means the task closed the file once it finished.
        assertEquals(0, openHandles(file));
        // Progress ends at 20000 of 20000 although the server sent only 15000 bytes, so the read
        // count includes the part already on disk.
        assertArrayEquals(new long[] {FILE.length, FILE.length}, r.progress);

        requests.clear();
        r = run(t -> {
            t.setResumeDownload(true);
            t.startDownload(null, url("/file"), file.getPath());
        });
        assertNull(r.error);
        // A file already as long as the reported length is not fetched again, so no progress is
        // reported and the file stays unchanged.
        assertNull(r.progress);
        assertEquals(1, requests.size()); // only the length probe
        assertNull(requests.get(0).range);
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileDownloadBranches() throws IOException {
        // without resume an existing file is replaced, not appended to
        File file = tmp.newFile("replaced.bin");
        // 30000 zero bytes, longer than FILE: ending equal to FILE shows the old file was
        // truncated, not merely overwritten from its start.
        Files.write(file.toPath(), new byte[30000]);
        Result r = run(t -> t.startDownload(null, url("/file"), file.getPath()));
        assertNull(r.error);
        assertArrayEquals(FILE, Files.readAllBytes(file.toPath()));

        // resume needs the Content-Length: nothing is fetched without it
        File partial = tmp.newFile("partial.bin");
        Files.write(partial.toPath(), Arrays.copyOf(FILE, 5000));
        requests.clear();
        r = run(t -> {
            t.setResumeDownload(true);
            t.startDownload(null, url("/stream"), partial.getPath());
        });
        // Only that an error is reported is checked here, not its status.
        assertTrue(r.error != null);
        assertEquals(1, requests.size());
        // The partial file keeps its 5000 bytes untouched.
        assertArrayEquals(Arrays.copyOf(FILE, 5000), Files.readAllBytes(partial.toPath()));

        // a server that ignores the Range sends the whole file, which replaces the part on disk
        r = run(t -> {
            t.setResumeDownload(true);
            t.startDownload(null, url("/norange"), partial.getPath());
        });
        assertNull(r.error);
        assertArrayEquals(FILE, Files.readAllBytes(partial.toPath()));

        // a failing transfer reports the server's status
        r = run(t -> t.startDownload(null, url("/busy"), tmp.getRoot() + "/busy.bin"));
        assertEquals(Integer.valueOf(503), r.error);
    }

    @Test
    public void slowServerIsGivenUpAfterTheTimeout() {
        long start = System.currentTimeMillis();
        Result r = run(t -> {
            t.setDownloadTimeout(300);
            // The POST goes to /slow, so the timeout is expected to apply to sendPost as well as
            // to downloads.
            t.sendPost("ctx", url("/slow"), Map.of("name", "Anna"));
        });
        assertNotNull(r.error);
        // Staying under 2500 ms shows the error came from the 300 ms timeout, not from the answer
        // that arrives after 3 seconds.
        assertTrue(System.currentTimeMillis() - start < 2500);
    }

    @Test
    public void formPostSendsUrlEncodedFields() {
        // Insertion order matters because the expected body lists name before text.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("name", "Anna Schmidt");
        fields.put("text", "Miete & Nebenkosten=9,30 €");
        Result r = run(t -> t.sendPost("ctx", url("/post"), fields));
        assertEquals("ok", r.text);
        assertEquals("ctx", r.obj);
        assertEquals("POST", requests.get(0).method);
        // Form encoding with UTF-8: a space becomes +, & becomes %26, = becomes %3D, the comma %2C
        // and € its three UTF-8 bytes %E2%82%AC.
        assertEquals("name=Anna+Schmidt&text=Miete+%26+Nebenkosten%3D9%2C30+%E2%82%AC",
                new String(requests.get(0).body, UTF_8));
    }

    @Test
    public void accessPostUploadsPngAndMessageAsMultipart() {
        // A 3x2 bitmap with one red pixel, compressed here as PNG to give the bytes the upload is
        // expected to equal.
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        image.setPixel(1, 1, Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        Result r = run(t -> t.sendAccessPost("ctx", url("/post"), null, image, "Hallo Kalvenstedt"));
        assertEquals("ok", r.text);
        Request req = requests.get(0);
        assertEquals("POST", req.method);
        assertTrue(req.contentType, req.contentType.startsWith("multipart/form-data; boundary="));
        // The boundary value follows "boundary=" (9 characters); each delimiter in the body is
        // that value prefixed with two dashes.
        String boundary = "--" + req.contentType.substring(req.contentType.indexOf("boundary=") + 9);

        // the body's parts by name (bytes kept as ISO-8859-1 chars)
        String[] parts = new String(req.body, ISO_8859_1).split(Pattern.quote(boundary), -1);
        // Split with limit -1 keeps the empty pieces at both ends: the body must start with a
        // delimiter and end with the closing "--" plus CRLF.
        assertEquals("", parts[0]);
        assertEquals("--\r\n", parts[parts.length - 1]);
        Map<String, String> byName = new HashMap<>();
        for (int i = 1; i < parts.length - 1; i++) {
            // Each part is headers, a blank line, the content and the CRLF that precedes the next
            // delimiter; the name is taken from name="..." in the headers.
            int split = parts[i].indexOf("\r\n\r\n");
            String name = parts[i].substring(0, split).replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
            assertTrue(parts[i].endsWith("\r\n"));
            byName.put(name, parts[i].substring(split + 4, parts[i].length() - 2));
        }
        byte[] uploaded = byName.get("uploadFile").getBytes(ISO_8859_1);
        // The first eight bytes must be the PNG signature, and then the whole upload must match
        // the locally compressed image.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(uploaded, 8));
        assertArrayEquals(png.toByteArray(), uploaded);
        assertEquals("Hallo Kalvenstedt", byName.get("message"));
    }
}
