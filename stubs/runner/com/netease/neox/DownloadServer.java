package com.netease.neox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the download servers: the file CDN and the HTTP-DNS server, on this machine. It
 * listens on 127.0.0.2 (so a URL naming localhost does not reach it), serves the files of one
 * folder with Range, and answers an HTTP-DNS query ("?domain=" or "?ws_domain=") with its own
 * address. Each request is noted as "path range" or "?query". It can break off the next ranged
 * answer after some bytes, as a lost network would, at once or when released.
 */
public class DownloadServer implements HttpHandler {
    public static final String ADDRESS = "127.0.0.2";

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File dir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private long breakAt = -1;
    private boolean hold;
    private CountDownLatch held = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    public DownloadServer(String dir, int port) throws IOException {
        this.dir = new File(dir);
        server = HttpServer.create(new InetSocketAddress(ADDRESS, port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://" + ADDRESS + ":" + server.getAddress().getPort() + "/";
    }

    /** The next ranged answer ends after n bytes of its body, with the connection closed. */
    public synchronized void cutAfter(long n) {
        breakAt = n;
        hold = false;
    }

    /** As cutAfter, but it waits after the n bytes until release(); the latch tells it waits. */
    public synchronized CountDownLatch holdAfter(long n) {
        breakAt = n;
        hold = true;
        return held;
    }

    public void release() {
        release.countDown();
    }

    @Override
    public String toString() {
        return url() + " " + requests;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(query != null ? "?" + query : path + " " + range);
        File file = new File(dir, path);
        if (query != null && query.matches("(ws_)?domain=.*")) {
            send(ex, 200, (ADDRESS + " 60").getBytes("UTF-8"));
        } else if (!file.isFile()) {
            send(ex, 404, "not found".getBytes("UTF-8"));
        } else {
            long length = file.length();
            long start = 0;
            long end = length - 1;
            int status = 200;
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] se = range.substring(6).split("-", -1);
                start = Long.parseLong(se[0]);
                end = se[1].isEmpty() ? end : Math.min(end, Long.parseLong(se[1]));
                status = 206;
                ex.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + end + "/" + length);
            }
            long breakAt;
            boolean hold;
            synchronized (this) {
                breakAt = range != null ? this.breakAt : -1;
                hold = this.hold;
                if (range != null) {
                    this.breakAt = -1;
                }
            }
            ex.sendResponseHeaders(status, end - start + 1);
            RandomAccessFile in = new RandomAccessFile(file, "r");
            OutputStream out = ex.getResponseBody();
            try {
                in.seek(start);
                byte[] buf = new byte[8192];
                for (long sent = 0, left = end - start + 1; left > 0; ) {
                    int n = (int) Math.min(buf.length, left);
                    if (breakAt >= 0 && sent + n > breakAt) {
                        n = (int) (breakAt - sent);
                    }
                    in.readFully(buf, 0, n);
                    out.write(buf, 0, n);
                    sent += n;
                    left -= n;
                    if (sent == breakAt) {
                        out.flush();
                        if (hold) {
                            held.countDown();
                            release.await();
                        }
                        return;
                    }
                }
            } catch (InterruptedException e) {
                return;
            } finally {
                in.close();
                ex.close();
            }
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
