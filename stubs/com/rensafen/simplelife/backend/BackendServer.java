// Stand-in for the app's backend server: an in-memory HTTP server on the JDK's com.sun.net.httpserver,
// bound to 127.0.0.1, serving every endpoint the app calls under <root> = http://127.0.0.1:<port>/app.
package com.rensafen.simplelife.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final Routes routes;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        store = new Store("http://127.0.0.1:" + server.getAddress().getPort() + "/app");
        routes = new Routes(store);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a fresh server (empty apart from the seed data) on port, or on a free port when port is 0. */
    public static BackendServer start(int port) {
        try {
            BackendServer b = new BackendServer(port);
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** The URL root the app's requests start with, e.g. http://127.0.0.1:8080/app. */
    public String root() { return store.root; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.root());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Routes.Raw out;
        try {
            URI uri = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            Routes.Req req = new Routes.Req(ex.getRequestMethod().toUpperCase(), uri.getRawPath(), uri.getRawQuery(),
                    ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Content-Type"), body);
            synchronized (store) {
                out = routes.dispatch(req);
            }
        } catch (Routes.ApiError e) {
            out = Routes.envelope(200, e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            out = Routes.envelope(500, 500, "server error: " + e, null);
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.body);
        }
        ex.close();
    }
}
