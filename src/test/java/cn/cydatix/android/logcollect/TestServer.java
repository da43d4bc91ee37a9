/*
 * Runs the HTTP endpoint whose bodies the tests search. url starts the shared server on first use.
 * Each POST appends to bodies and consumes one queued status from replies, and await and received
 * search the bodies by substring. Bodies build up over the whole JVM run, so tests tell their
 * records apart by unique ids.
 */
package cn.cydatix.android.logcollect;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * One HTTP server on 127.0.0.1 for the whole test JVM: it keeps each POSTed body, answers with the
 * codes queued in replies (200 when none is queued), and answers a GET with the caller's address
 * between "[" and "]".
 */
final class TestServer {

    /**
     * Nothing here clears it, so it holds every body posted during the run. Iterating a
     * synchronized list must hold its lock, as find does.
     */
    static final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each POST takes one code from the head of the queue. For example, queuing 500 then 200 makes
     * the next post fail and the one after it succeed.
     */
    static final Deque<Integer> replies = new ConcurrentLinkedDeque<Integer>();
    private static HttpServer server;

    /**
     * synchronized so that concurrent first calls start only one server. Port 0 lets the OS pick a
     * free port, which is read back below.
     */
    static synchronized String url() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] reply = new byte[0];
                int code = 200;
                if ("POST".equals(exchange.getRequestMethod())) {
                    bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    Integer queued = replies.poll();
                    code = queued == null ? 200 : queued;
                } else {
                    reply = ("<p>[" + exchange.getRemoteAddress().getAddress().getHostAddress() + "]</p>")
                            .getBytes(StandardCharsets.UTF_8);
                }
                // A length of -1 tells HttpServer that no body follows; 0 would instead mean a
                // chunked body of unknown length.
                exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
        }
        // The context at "/" matches every path, so /collect is not required by the handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
    }

    /** Waits up to 10 s for a body that contains every one of texts, and returns it. */
    static String await(String... texts) throws InterruptedException {
        // 100 checks, 100 ms apart, give the 10 s limit.
        for (int i = 0; i < 100; i++) {
            String body = find(texts);
            if (body != null) {
                return body;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no body holds " + String.join(", ", texts) + " in " + bodies);
    }

    static boolean received(String text) {
        return find(text) != null;
    }

    /** The first body that contains every one of texts, or null. */
    private static String find(String... texts) {
        synchronized (bodies) {
            for (String body : bodies) {
                if (Arrays.stream(texts).allMatch(body::contains)) {
                    return body;
                }
            }
        }
        return null;
    }
}
