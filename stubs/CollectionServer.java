// Stand-in for the log collection server (the gateway whose URL an app hands to init), which can't be had here; it also serves the router IP lookup page.
// Run: java stubs/CollectionServer.java PORT
// It listens on 127.0.0.1: each POST gets 200 and its body is printed on a line of its own; each GET gets a
// page that holds the caller's address, as this server sees it, between "[" and "]".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CollectionServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", CollectionServer::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + args[0] + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] reply = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (System.out) {
                System.out.println(body);
                System.out.flush();
            }
        } else {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            reply = ("<html><body>Your IP: [" + address + "]</body></html>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
