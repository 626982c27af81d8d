/*
 * Runs the engine's HTTP calls against a local JDK HttpServer on a free port, whose one handler
 * serves a fixed 100000 byte body and changes its behaviour by path. The handler stores the
 * request headers in a volatile field so the test thread can check what the game sent. Each test
 * issues loadDataFromURLAsync, requestDataSizeFromURLAsync or sendDataAsync and compares the
 * recorded callback arguments with the body. The release future holds the /slow response halfway;
 * stopServer completes it so no handler thread stays blocked when the server stops.
 */
package com.evriren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.*;

import org.junit.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

public class NetworkTest extends EngineTestBase {

    private final byte[] body = new byte[100000];
    private final CompletableFuture<Void> release = new CompletableFuture<Void>();
    private volatile Headers received;
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same body bytes on every run.
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port; the url is built from the bound address once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a handler blocked on /slow from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // /send echoes; /chunked has no length; /slow stalls halfway until released; /chunked/lost
        // loses the connection halfway.
        server.createContext("/", ex -> {
            received = ex.getRequestHeaders();
            String path = ex.getRequestURI().getPath();
            byte[] out = path.equals("/send") ? ex.getRequestBody().readAllBytes() : body;
            boolean head = ex.getRequestMethod().equals("HEAD");
            // A HEAD answer has no body, so its length header is set by hand and -1 passed below;
            // the size request reads it from there.
            if (head)
                ex.getResponseHeaders().set("Content-length", "" + out.length);
            // A length of 0 makes the server use chunked encoding, so the /chunked paths give the
            // client no length.
            ex.sendResponseHeaders(200, head ? -1 : path.startsWith("/chunked") ? 0 : out.length);
            if (!head) {
                // Writing and flushing half first lets the client see data, and report progress,
                // before a stall or a lost connection.
                ex.getResponseBody().write(out, 0, out.length / 2);
                ex.getResponseBody().flush();
                if (path.equals("/chunked/lost"))
                    throw new IOException("connection lost");
                if (path.equals("/slow"))
                    release.join();
                ex.getResponseBody().write(out, out.length / 2, out.length - out.length / 2);
            }
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Completing release unblocks any handler still waiting in join, so stop with no delay
        // does not leave it hanging.
        release.complete(null);
        server.stop(0);
    }

    @Test
    public void downloadsStreamsSizesAndSends() {
        startGame();
        // The header string alternates names and values separated by '|'; 1 is the completion
        // address, 2 the progress address, and 0 asks for no streaming.
        onGame(() -> AMTRoot.loadDataFromURLAsync(url + "/data", 1, 2, 0, "X-One|1|X-Two|2"));
        Object[] done = awaitCall("onDownloadComplete", 1);
        assertEquals("1 2", received.getFirst("X-One") + " " + received.getFirst("X-Two"));
        assertArrayEquals(body, (byte[]) done[2]);
        // onDownloadComplete reports url, address, data and length; the address comes back as a
        // long.
        assertArrayEquals(new Object[] { url + "/data", 1L, body.length }, new Object[] { done[0], done[1], done[3] });
        List<ShadowAMTRoot.Call> progress = ShadowAMTRoot.calls("onDownloadProgress");
        // The last progress call reports 100 and the total size.
        assertArrayEquals(new Object[] { url + "/data", 2L, 100, body.length }, progress.get(progress.size() - 1).args);

        ShadowAMTRoot.reset();
        onGame(() -> {
            // Streaming address 4 makes the data arrive in onDownloadStreaming chunks, so
            // completion reports a null buffer with the full length.
            AMTRoot.loadDataFromURLAsync(url + "/data", 3, 0, 4, "");
            AMTRoot.requestDataSizeFromURLAsync(url + "/data", 5);
            AMTRoot.sendDataAsync(url + "/send", "ping".getBytes(), 6);
        });
        assertArrayEquals(new Object[] { url + "/data", 3L, null, body.length }, awaitCall("onDownloadComplete", 1));
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        for (ShadowAMTRoot.Call chunk : ShadowAMTRoot.calls("onDownloadStreaming"))
            streamed.write((byte[]) chunk.args[2], 0, (Integer) chunk.args[3]);
        assertArrayEquals(body, streamed.toByteArray());
        assertArrayEquals(new Object[] { url + "/data", 5L, body.length }, awaitCall("onRequestDataSizeComplete", 1));
        Object[] sent = awaitCall("onSendComplete", 1);
        // The echoed bytes come back with their length, 4, and the send address.
        assertArrayEquals(new Object[] { "ping", 4, 6L }, new Object[] { new String((byte[]) sent[0]), sent[1], sent[2] });
    }

    @Test
    public void unpairedHeaderIgnoredUnknownSizeGrowsBufferFalseProgressCancelsLostConnectionFails() {
        startGame();
        // "X-Two" has no value after it, so that name is not sent while X-One still is.
        AMTRoot.loadDataFromURLAsync(url + "/chunked", 1, 0, 0, "X-One|1|X-Two");
        Object[] done = awaitCall("onDownloadComplete", 1);
        assertEquals("1 null", received.getFirst("X-One") + " " + received.getFirst("X-Two"));
        assertEquals(body.length, done[3]);
        // With no length known the buffer grows and may end larger than the data, so only the
        // first length bytes are compared.
        assertArrayEquals(body, Arrays.copyOf((byte[]) done[2], body.length));

        ShadowAMTRoot.reset();
        // With downloadAnswer false the recorded progress callback refuses, which cancels the
        // download.
        ShadowAMTRoot.downloadAnswer = false;
        AMTRoot.loadDataFromURLAsync(url + "/slow", 1, 2, 0, "");
        awaitCall("onDownloadProgress", 1);
        // The refusal posts the cancel to the UI thread: let it run, then let the server finish.
        drainGameThread();
        shadowOf(Looper.getMainLooper()).idle();
        release.complete(null);
        // A cancelled download completes with null data and length 0.
        assertArrayEquals(new Object[] { url + "/slow", 1L, null, 0 }, awaitCall("onDownloadComplete", 1));

        ShadowAMTRoot.reset();
        AMTRoot.loadDataFromURLAsync(url + "/chunked/lost", 1, 0, 0, "");
        // A connection lost halfway ends the same way as a cancel.
        assertArrayEquals(new Object[] { url + "/chunked/lost", 1L, null, 0 }, awaitCall("onDownloadComplete", 1));
    }
}
