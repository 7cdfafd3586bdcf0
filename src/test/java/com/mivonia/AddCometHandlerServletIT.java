/*
 * Integration test that starts a separate JVM hosting the packaged war with comet enabled, then
 * talks to the servlet over raw HTTP/1.0 sockets. startHost must run before any test because it
 * sets the shared static port and process. A request with no query should be held open ("parked"),
 * and each "?mode=x" request should answer one parked request. The helpers send, park, release,
 * assertParked and answer build every test, and all tests run against the same host.
 */
package com.mivonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deploys the packaged war in Grizzly's servlet deployer with comet on, as the README's start
 * command does, on a free loopback port, and drives it over plain sockets.
 */
public class AddCometHandlerServletIT {

    private static Process host;
    private static int port;

    @BeforeClass
    public static void startHost() throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed before the host
        // starts so the host can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/host/*",
                "com.sun.grizzly.http.servlet.deployer.GrizzlyWebServerDeployer",
                "-a", "target/CometTest.war", "-p", Integer.toString(port), "--cometEnabled=true")
                .redirectErrorStream(true).redirectOutput(new File("target/host.log")).start();
        // Polls until a release gets an empty 200, at most 151 tries 200 ms apart (about 30 s).
        // IOException covers a refused connection and AssertionError covers non-200 answers during
        // deployment; the last failure is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                release();
                return;
            } catch (IOException | AssertionError notYet) {
                if (tries == 150) {
                    throw notYet;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopHost() {
        host.destroy();
    }

    @Test
    public void releaseAnswersTheOldestParkedRequestWithItsOwnId() throws IOException {
        // Parked in the order GET then POST, so the first release must answer the first socket
        // while the second stays open. Ids must be consecutive, e.g. 7 then 8.
        Socket first = park("GET");
        Socket second = park("POST");
        release();
        int firstId = Integer.parseInt(answer(first));
        assertParked(second);
        release();
        assertEquals(firstId + 1, Integer.parseInt(answer(second)));
    }

    @Test
    public void releaseWithNothingParkedIsEmptyAndSpoilsNothingAfterIt() throws IOException {
        release();
        Socket parked = park("GET");
        release();
        assertTrue(answer(parked).matches("\\d+"));
    }

    @Test
    public void clientThatClosesIsDroppedAndTheNextReleaseAnswersTheNextClient() throws IOException {
        // The first release goes to the closed client, so waiting is still parked after it and
        // only the second release answers it.
        Socket gone = park("GET");
        Socket waiting = park("GET");
        gone.close();
        release();
        assertParked(waiting);
        release();
        assertTrue(answer(waiting).matches("\\d+"));
    }

    @Test
    public void parksSentAtOnceEachGetADifferentId() throws IOException {
        // All 40 requests are sent before any is checked, so they arrive close together;
        // HashSet.add returns false on a repeated id, failing the test.
        Socket[] parked = new Socket[40];
        for (int i = 0; i < parked.length; i++) {
            parked[i] = send("GET", "");
        }
        for (Socket socket : parked) {
            assertParked(socket);
        }
        for (int i = 0; i < parked.length; i++) {
            release();
        }
        Set<String> ids = new HashSet<String>();
        for (Socket socket : parked) {
            assertTrue(ids.add(answer(socket)));
        }
    }

    private static Socket send(String method, String query) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // A 5 s read timeout makes a missing answer fail with SocketTimeoutException instead of
        // hanging.
        socket.setSoTimeout(5000);
        // HTTP/1.0 lets answer read the response through to end of stream.
        socket.getOutputStream().write((method + " /CometTest/AddCometHandlerServlet" + query
                + " HTTP/1.0\r\nContent-Length: 0\r\n\r\n").getBytes("US-ASCII"));
        return socket;
    }

    private static Socket park(String method) throws IOException {
        Socket socket = send(method, "");
        assertParked(socket);
        return socket;
    }

    /** A release is answered at once with an empty 200. */
    private static void release() throws IOException {
        assertEquals("", answer(send("GET", "?mode=x")));
    }

    /** Nothing comes back for a while: the request is held open. */
    private static void assertParked(Socket socket) throws IOException {
        // Any byte, or end of stream (-1), within 250 ms fails; only the timeout passes, and it
        // restores the 5 s timeout.
        socket.setSoTimeout(250);
        try {
            fail("answered while parked: " + socket.getInputStream().read());
        } catch (SocketTimeoutException expected) {
            socket.setSoTimeout(5000);
        }
    }

    /** Reads a whole 200 answer, checks its Content-Length against the body, returns the body. */
    private static String answer(Socket socket) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the input stream also closes the socket.
        try (InputStream in = socket.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) {
                bytes.write(b);
            }
        }
        String text = bytes.toString("US-ASCII");
        int end = text.indexOf("\r\n\r\n");
        // When there is no blank line, end is -1 and Math.max keeps substring valid, so the
        // assertion reports the raw text instead of throwing.
        String head = text.substring(0, Math.max(end, 0));
        assertTrue(text, end > 0 && head.matches("HTTP/1\\.\\d 200 [\\s\\S]*"));
        Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
        assertTrue(head, length.find());
        String body = text.substring(end + 4);
        // US-ASCII decoding gives one char per byte, so a body "12" must come with Content-Length
        // 2.
        assertEquals(body.length(), Integer.parseInt(length.group(1)));
        return body;
    }
}
