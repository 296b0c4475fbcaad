/*
 * Builds a temporary folder of media with the ffmpeg command and zips two of the files, then
 * serves that folder and a JSON template list over loopback HTTP on a port the system picks. The
 * constructor makes every file before starting the server and sets url just after it starts;
 * template() builds each link from url. A request whose version parameter is not a number gets
 * status 400 with the exception text.
 */
package com.netease.neox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the game's BGM template server (NgVideoManager's BGM_REQUEST_URL): an HTTP server on
 * this machine, on a free port. GET / answers ?version=N with the template list when N is at most
 * its version (1), else with status 1; GET /files/NAME serves a file of its folder. The folder is
 * made for the run with this machine's ffmpeg: 1.zip (a 2 s tone and a lyric file, "*subtitle"),
 * 2.zip (a tone, no lyrics), icon.png; template 3's zip is missing (404).
 */
public class BgmServer {
    private static final int VERSION = 1;
    private final HttpServer http;
    private final File dir;
    private final String url;

    public BgmServer() throws Exception {
        dir = Files.createTempDirectory("bgm").toFile();
        ffmpeg("-f", "lavfi", "-i", "color=c=0x3366cc:s=64x64", "-frames:v", "1", "icon.png");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "aac", "a.m4a");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:duration=2", "-c:a", "aac", "b.m4a");
        zip("1.zip", "a.m4a", "lyric.subtitle", "[00:00.00]one\n[00:00.50]two\n[00:01.00]three\n");
        zip("2.zip", "b.m4a", null, null);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://localhost:" + http.getAddress().getPort() + "/";
        System.out.println("[bgm server] at " + url + ", files in " + dir);
    }

    /** The template list's address, for the BGM_REQUEST_URL setting. */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    private void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-loglevel";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        command[command.length - 1] = new File(dir, args[args.length - 1]).getPath();
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + String.join(" ", command));
        }
    }

    private void zip(String name, String music, String lyricName, String lyric) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
        out.putNextEntry(new ZipEntry(music));
        out.write(Files.readAllBytes(new File(dir, music).toPath()));
        if (lyric != null) {
            out.putNextEntry(new ZipEntry(lyricName));
            out.write(lyric.getBytes(StandardCharsets.UTF_8));
        }
        out.close();
    }

    private JSONObject template(int id, String name, String text, String labels, boolean advised)
            throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("abstract", text)
                .put("labels", labels).put("is_advised", advised ? 1 : 0)
                .put("icon_url", url + "files/icon.png").put("resource_url", url + "files/" + id + ".zip");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        System.out.println("[bgm server] GET " + exchange.getRequestURI());
        byte[] body;
        int code = 200;
        try {
            if (path.startsWith("/files/")) {
                File file = new File(dir, new File(path).getName());
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
                code = file.isFile() ? 200 : 404;
            } else if (query != null && query.startsWith("version=")
                    && Integer.parseInt(query.substring(8)) > VERSION) {
                body = new JSONObject().put("status", 1).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                JSONArray templates = new JSONArray()
                        .put(template(1, "Sine A", "440 Hz, with lyrics", "Pop", true))
                        .put(template(2, "Sine B", "660 Hz, no lyrics", "Rock", false))
                        .put(template(3, "Gone", "its zip is missing", "Rock", true));
                body = new JSONObject().put("status", 0).put("version", VERSION).put("templates", templates)
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | NumberFormatException e) {
            body = String.valueOf(e).getBytes();
            code = 400;
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
