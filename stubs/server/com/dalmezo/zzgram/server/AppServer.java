package com.dalmezo.zzgram.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small working replacement of the app's server, on 127.0.0.1: it takes a zzgram's photo and
 * sound, makes its video with Debian's ffmpeg (the still photo, as long as the sound), raises the
 * task's flag and serves the video; it answers the version check and keeps debug reports.
 * Failures answer with an error status.
 */
public class AppServer {

    private final HttpServer http;
    private final File store;
    private final String currentVersion;
    private final String base;
    private final AtomicInteger lastTask = new AtomicInteger();
    /** The debug reports' m fields, in the order they came. */
    public final List<String> reports = new CopyOnWriteArrayList<String>();

    /** Usage: AppServer [port [currentVersion [folder]]]; the app's strings name port 8765. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String version = args.length > 1 ? args[1] : "2.0.0";
        File folder = new File(args.length > 2 ? args[2] : "target/server");
        new AppServer(port, version, folder).start();
        System.out.println("listening on 127.0.0.1:" + port + ", current version " + version);
    }

    public AppServer(int port, String currentVersion, File store) throws IOException {
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.store = store;
        this.currentVersion = currentVersion;
        this.base = "http://127.0.0.1:" + port + "/";
        store.mkdirs();
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/api/resources/mobile/put/")) {
                upload(exchange, body);
            } else if (path.startsWith("/api/resources/mobile/compile/id:")) {
                compile(exchange, path.substring("/api/resources/mobile/compile/id:".length()).replace("/", ""));
            } else if (path.startsWith("/flag/")) {
                File task = task(path.substring("/flag/".length()));
                answer(exchange, 200, "text/plain", (new File(task, "flag").exists() ? "1" : "0").getBytes());
            } else if (path.startsWith("/video/")) {
                File video = new File(task(path.substring("/video/".length()).replace(".mp4", "")), "ZZGram.mp4");
                if (!video.exists()) {
                    throw new Failure(404, "no video yet");
                }
                answer(exchange, 200, "video/mp4", Files.readAllBytes(video.toPath()));
            } else if (path.startsWith("/api/avc/version/check/cv:")) {
                String given = path.substring("/api/avc/version/check/cv:".length()).replace("/", "");
                json(exchange, "{\"needUpdate\":" + (compare(given, currentVersion) < 0)
                        + ",\"currentVersion\":\"" + currentVersion + "\"}");
            } else if (path.startsWith("/api/debug/report/put/aid:")) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                File reportsDir = new File(store, "reports");
                reportsDir.mkdirs();
                Files.write(new File(reportsDir, System.currentTimeMillis() + ".txt").toPath(),
                        (path + "\nm: " + form.get("m") + "\nst:\n" + form.get("st")).getBytes(StandardCharsets.UTF_8));
                reports.add(form.get("m"));
                System.out.println("debug report: " + form.get("m"));
                json(exchange, "true");
            } else {
                throw new Failure(404, "not found");
            }
        } catch (Failure f) {
            answer(exchange, f.status, "text/plain", f.getMessage().getBytes());
        } catch (Exception e) {
            answer(exchange, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private void upload(HttpExchange exchange, byte[] body) throws IOException, Failure {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            throw new Failure(400, "multipart expected");
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        Map<String, byte[]> parts = multipart(body, boundary);
        if (!parts.containsKey("image") || !parts.containsKey("sound")) {
            throw new Failure(400, "image and sound expected");
        }
        String id = String.valueOf(lastTask.incrementAndGet()) + "_" + System.currentTimeMillis();
        File task = new File(store, id);
        task.mkdirs();
        Files.write(new File(task, "image.jpg").toPath(), parts.get("image"));
        Files.write(new File(task, "sound.wav").toPath(), parts.get("sound"));
        json(exchange, "{\"task_id\":\"" + id + "\",\"share_url\":\"" + base + "s/" + id + "\",\"video_url\":\""
                + base + "video/" + id + ".mp4\",\"flag_url\":\"" + base + "flag/" + id + "\",\"upload_url\":\""
                + base + "cgw.php\"}");
    }

    /** Makes the video, then raises the flag. */
    private void compile(HttpExchange exchange, String id) throws Exception {
        File task = task(id);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-loop", "1", "-i", "image.jpg",
                "-i", "sound.wav", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-c:v", "libx264",
                "-tune", "stillimage,zerolatency", "-pix_fmt", "yuv420p", "-r", "5", "-c:a", "aac", "-shortest", "ZZGram.mp4")
                .directory(task).redirectErrorStream(true).start();
        String output = new String(readAll(ffmpeg.getInputStream()));
        if (ffmpeg.waitFor() != 0) {
            throw new Failure(500, "ffmpeg failed: " + output);
        }
        new File(task, "flag").createNewFile();
        json(exchange, "{\"task_id\":\"" + id + "\"}");
    }

    private File task(String id) throws Failure {
        File task = new File(store, id);
        if (id.isEmpty() || id.contains("..") || !task.isDirectory()) {
            throw new Failure(404, "no task " + id);
        }
        return task;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void json(HttpExchange exchange, String response) throws IOException {
        answer(exchange, 200, "application/json", ("{\"result\":true,\"response\":" + response + "}").getBytes());
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
