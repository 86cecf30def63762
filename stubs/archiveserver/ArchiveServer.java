// Stand-in for the AA archive server (not reachable from here): serves, from a folder it is given,
// GET /aa/api/v1/archives.json?order=&parent_id=&r18=&s= (the folders and files of a folder, or with s
// every entry whose name holds s; ids are given walking the folder in name order, 0 is the folder
// itself; order=col1 sorts by name, any other by date, newest first; r18=0 leaves out names holding
// "R18") and GET /files/<path> (the file's bytes). Bound to 127.0.0.1.
// Start: java -cp <classes and gson> archiveserver.ArchiveServer <folder> [port]
package archiveserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each archives request walks the whole folder again, sorted, into one list. An entry's id is its
 * place in that list plus one, so ids shift when files are added or removed. A parent_id outside
 * that list, or one that names a file, gets a 404 with an empty JSON object. File requests resolve
 * the path under the folder, answer 404 unless it is a file whose canonical path starts with the
 * folder's, and send its bytes labelled Windows-31j whatever they hold.
 */
public class ArchiveServer {
    private final File root;
    private final HttpServer server;

    public ArchiveServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/aa/api/v1/archives.json", this::archives);
        server.createContext("/files/", this::file);
    }

    public ArchiveServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        ArchiveServer s = new ArchiveServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8081).start();
        System.out.println("archive server at " + s.baseUrl());
    }

    private void archives(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        List<File> all = new ArrayList<>();
        walk(root, all);
        String pid = q.getOrDefault("parent_id", "");
        long parentId = pid.isEmpty() ? 0 : Long.parseLong(pid);
        if (parentId < 0 || parentId > all.size() || (parentId > 0 && !all.get((int) parentId - 1).isDirectory())) {
            send(ex, 404, "{}".getBytes(), "application/json");
            return;
        }
        File parent = parentId == 0 ? root : all.get((int) parentId - 1);
        String s = q.getOrDefault("s", "");
        List<File> found = new ArrayList<>();
        for (File f : all) {
            boolean hit = (s.isEmpty() ? f.getParentFile().equals(parent) : f.getName().contains(s) && f.getPath().startsWith(parent.getPath() + File.separator));
            if (hit && !("0".equals(q.get("r18")) && f.getName().contains("R18"))) found.add(f);
        }
        found.sort("col1".equals(q.get("order")) ? Comparator.comparing(File::getName) : Comparator.comparingLong(File::lastModified).reversed());
        List<Map<String, Object>> archives = new ArrayList<>();
        for (File f : found) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", all.indexOf(f) + 1);
            a.put("parent_id", f.getParentFile().equals(root) ? 0 : all.indexOf(f.getParentFile()) + 1);
            a.put("name", f.getName());
            a.put("full_name", relative(f));
            a.put("url", f.isDirectory() ? "" : baseUrl() + "files/" + URLEncoder.encode(relative(f), "UTF-8").replace("%2F", "/").replace("+", "%20"));
            a.put("date", iso(f));
            a.put("size", f.isDirectory() ? f.list().length : f.length());
            a.put("atype", f.isDirectory() ? 0 : 1);
            archives.add(a);
        }
        Map<String, Object> base = new LinkedHashMap<>();
        base.put("id", parentId);
        base.put("name", parent.getName());
        base.put("date", iso(parent));
        base.put("type", "folder");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("base", base);
        body.put("archives", archives);
        send(ex, 200, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private void file(HttpExchange ex) throws IOException {
        File f = new File(root, URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8"));
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        send(ex, 200, Files.readAllBytes(f.toPath()), "text/plain; charset=Windows-31j");
    }

    private static void walk(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            out.add(f);
            if (f.isDirectory()) walk(f, out);
        }
    }

    private String relative(File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static String iso(File f) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(f.lastModified()));
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
