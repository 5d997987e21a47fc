/*
 * Runs a JDK HttpServer on a fixed local port, started in the constructor. Tests register a fixed
 * byte response per path with serve, build matching addresses with url, and call close to stop it.
 */
package com.sollania.laguupinipinmp3cover;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Serves the tests' tracks on this machine, at the port that the players' string arrays name.
 */
class LocalHttpServer implements Closeable {
    static final int PORT = 47801;
    private final HttpServer server;

    LocalHttpServer() throws IOException {
        // A backlog of 0 leaves the queue length to the system default. Binding throws IOException
        // while another instance still holds the port, so each one must be closed before the next
        // is made.
        this.server = HttpServer.create(new InetSocketAddress(PORT), 0);
        this.server.start();
    }

    LocalHttpServer serve(String path, String contentType, byte[] body) {
        this.server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is sent up front, so clients read exactly body.length bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
