package com.evvilia.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's own server, which can't be had here: listens on this machine only,
 * records every request it receives (POST /push/seen, uploads) and answers it with the number of
 * bytes it got; a GET serves the files of a folder, such as OTA bundles.
 * Run: java stubs/com/evvilia/stubs/AppServer.java PORT [FOLDER]
 */
public final class AppServer implements AutoCloseable {

    /** One request as received. */
    public static final class Request {
        public final String method, path;
        public final Headers headers;
        public final byte[] body;

        Request(String method, String path, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override public String toString() {
            return method + " " + path + " " + headers.entrySet() + "\n"
                    + new String(body, StandardCharsets.UTF_8);
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AppServer(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            byte[] answer;
            if ("GET".equals(exchange.getRequestMethod())) {
                File file = new File(folder, path);
                if (folder != null && file.isFile()) {
                    answer = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    answer = "not found".getBytes(StandardCharsets.UTF_8);
                }
            } else {
                Request r = new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body);
                received.add(r);
                System.out.println("received " + r);
                answer = ("{\"received\":" + body.length + "}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The address to configure, such as http://127.0.0.1:8080. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer s = new AppServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("app server stand-in at " + s.base());
    }
}
