// A stand-in for the board servers, which are on the Internet and cannot be reached here. It keeps
// boards, threads and posts in memory and serves, computed from them, what the app reads: a
// board's top page, its thread list (subject.txt), each thread's data and the post CGI.
// A board at /name/ is of the dat type (Windows-31j): threads at /name/dat/KEY.dat, posts to
// /test/bbs.cgi. A board at /category/number/ is of the rawmode type (EUC-JP): threads at
// /bbs/rawmode.cgi/category/number/KEY/[FROM-], posts to /bbs/write.cgi/category/number/KEY/.
// Start: java stubs/boardserver/BoardServer.java [port]   (binds 127.0.0.1; port 0 picks one)
package boardserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Boards, threads and posts sit in maps reached only through synchronized methods, so addBoard,
 * addThread and every request share the instance lock. A board is of the rawmode type when its
 * path splits on "/" into three parts. A thread's key is the current second, or one more than the
 * last key if that is larger, so two threads made in the same second still get different keys.
 * Thread data is built anew from the stored, escaped posts on each request. A Range header gives a
 * 206 from that byte, and If-Modified-Since gives a 304 when the thread's last post is no newer.
 * Any RuntimeException while handling becomes a 500 carrying its text.
 */
public class BoardServer {
    static final Charset SJIS = Charset.forName("Windows-31j");
    static final Charset EUC = Charset.forName("EUC-JP");

    static class Thread {
        String key;
        String title;
        List<String[]> posts = new ArrayList<>(); // name, mail, date, body, id
        long modified;
    }

    static class Board {
        String title;
        boolean raw;
        Map<String, Thread> threads = new LinkedHashMap<>();

        Charset charset() {
            return raw ? EUC : SJIS;
        }
    }

    private final Map<String, Board> boards = new LinkedHashMap<>(); // by path, "/name/" or "/cat/num/"
    private final HttpServer server;
    private long lastKey;

    public BoardServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                send(ex, 500, "text/plain", e.toString().getBytes(SJIS), null);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** path is "/name/" for a dat board or "/category/number/" for a rawmode board. */
    public synchronized void addBoard(String path, String title) {
        Board board = new Board();
        board.title = title;
        board.raw = path.split("/").length == 3;
        boards.put(path, board);
    }

    /** Starts a thread with its first post and returns its key. */
    public synchronized String addThread(String path, String title, String name, String body) {
        return newThread(boards.get(path), title, name, "", body, "127.0.0.1");
    }

    private String newThread(Board board, String title, String name, String mail, String body, String host) {
        Thread thread = new Thread();
        thread.key = String.valueOf(lastKey = Math.max(lastKey + 1, System.currentTimeMillis() / 1000));
        thread.title = escape(title);
        board.threads.put(thread.key, thread);
        addPost(thread, name, mail, body, host);
        return thread.key;
    }

    private void addPost(Thread thread, String name, String mail, String body, String host) {
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss.SS", Locale.JAPAN);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // The ID stands for the poster; every client here has the same host, so the name joins it.
        String id = String.format("%08x", (host + name + now.getTime() / 86400000L).hashCode());
        thread.posts.add(new String[]{escape(name.isEmpty() ? "名無しさん" : name), escape(mail), format.format(now),
                escape(body).replace("\r\n", "\n").replace("\n", " <br> "), id});
        thread.modified = now.getTime();
    }

    // Numeric character references (sent for characters the charset lacks) are kept, as a board does.
    private static String escape(String s) {
        return s.replaceAll("&(?!#[0-9]+;|#x[0-9a-fA-F]+;)", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (ex.getRequestMethod().equals("POST")) {
            post(ex, path, parts);
            return;
        }
        Board board;
        if (path.startsWith("/bbs/rawmode.cgi/") && parts.length >= 6
                && (board = boards.get("/" + parts[3] + "/" + parts[4] + "/")) != null
                && board.threads.containsKey(parts[5])) {
            // rawmode: num<>name<>mail<>date<>body<>title<>ID, from the post named by "N-"
            Thread thread = board.threads.get(parts[5]);
            int from = parts.length > 6 ? Integer.parseInt(parts[6].replace("-", "")) : 1;
            StringBuilder sb = new StringBuilder();
            for (int n = from; n <= thread.posts.size(); n++) {
                String[] p = thread.posts.get(n - 1);
                sb.append(String.join("<>", String.valueOf(n), p[0], p[1], p[2], p[3], n == 1 ? thread.title : "", p[4])).append("\n");
            }
            ranged(ex, thread, sb.toString().getBytes(EUC), "text/plain; charset=EUC-JP");
            return;
        }
        int cut = path.lastIndexOf('/') + 1;
        board = boards.get(path.substring(0, cut));
        String file = path.substring(cut);
        if (board == null && path.contains("/dat/")) {
            board = boards.get(path.substring(0, path.indexOf("/dat/") + 1));
            file = path.substring(path.indexOf("/dat/") + 1);
        }
        if (board == null) {
            send(ex, 404, "text/plain", "Not Found".getBytes(SJIS), null);
        } else if (file.isEmpty() || file.equals("index.html")) {
            String type = board.raw ? "EUC-JP" : "Shift_JIS";
            String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + type + "\">"
                    + "<title>" + board.title + "</title></head><body><h1>" + board.title + "</h1></body></html>";
            send(ex, 200, "text/html; charset=" + type, html.getBytes(board.charset()), null);
        } else if (file.equals("subject.txt")) {
            // newest post first
            List<Thread> threads = new ArrayList<>(board.threads.values());
            threads.sort((a, b) -> Long.compare(b.modified, a.modified));
            StringBuilder sb = new StringBuilder();
            for (Thread t : threads) {
                sb.append(board.raw ? t.key + ".cgi," + t.title + "(" + t.posts.size() + ")"
                        : t.key + ".dat<>" + t.title + " (" + t.posts.size() + ")").append("\n");
            }
            send(ex, 200, "text/plain; charset=" + (board.raw ? "EUC-JP" : "Shift_JIS"), sb.toString().getBytes(board.charset()), null);
        } else if (file.startsWith("dat/") && board.threads.containsKey(file.substring(4).replace(".dat", ""))) {
            dat(ex, board.threads.get(file.substring(4).replace(".dat", "")));
        } else {
            send(ex, 404, "text/plain", "Not Found".getBytes(SJIS), null);
        }
    }

    // dat: name<>mail<>date ID:x<>body<>title
    private void dat(HttpExchange ex, Thread thread) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < thread.posts.size(); n++) {
            String[] p = thread.posts.get(n);
            sb.append(String.join("<>", p[0], p[1], p[2] + " ID:" + p[4], p[3], n == 0 ? thread.title : "")).append("\n");
        }
        ranged(ex, thread, sb.toString().getBytes(SJIS), "text/plain; charset=Shift_JIS");
    }

    // A thread's data whole (200), from a byte (206) or unchanged (304)
    private void ranged(HttpExchange ex, Thread thread, byte[] data, String type) throws IOException {
        DateTimeFormatter http = DateTimeFormatter.RFC_1123_DATE_TIME;
        String lastModified = http.format(ZonedDateTime.ofInstant(new Date(thread.modified).toInstant(), java.time.ZoneOffset.UTC));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && !since.isEmpty() && thread.modified / 1000 <= ZonedDateTime.parse(since, http).toEpochSecond()) {
            send(ex, 304, null, new byte[0], lastModified);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= data.length) {
                send(ex, 416, "text/plain", new byte[0], lastModified);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] part = new byte[data.length - from];
            System.arraycopy(data, from, part, 0, part.length);
            send(ex, 206, type, part, lastModified);
            return;
        }
        send(ex, 200, type, data, lastModified);
    }

    // The form of SortKey.buildPostData: bbs, key, FROM, mail, MESSAGE, subject on dat boards;
    // DIR, BBS, KEY, NAME, MAIL, MESSAGE, SUBJECT on rawmode boards.
    private void post(HttpExchange ex, String path, String[] parts) throws IOException {
        boolean raw = path.startsWith("/bbs/write.cgi/");
        Charset charset = raw ? EUC : SJIS;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // Decoded to bytes first, then read in the board's charset, as a board does.
                String bytes = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1);
                form.put(pair.substring(0, eq), new String(bytes.getBytes(StandardCharsets.ISO_8859_1), charset));
            }
        }
        Board board = raw ? boards.get("/" + form.getOrDefault("DIR", "") + "/" + form.getOrDefault("BBS", "") + "/")
                : boards.get("/" + form.getOrDefault("bbs", "") + "/");
        String key = form.getOrDefault(raw ? "KEY" : "key", "");
        String subject = form.getOrDefault(raw ? "SUBJECT" : "subject", "");
        String message = form.getOrDefault("MESSAGE", "");
        String name = form.getOrDefault(raw ? "NAME" : "FROM", "");
        String mail = form.getOrDefault(raw ? "MAIL" : "mail", "");
        String error = null;
        if (board == null || !raw && !path.equals("/test/bbs.cgi")) {
            error = "その板は存在しません！";
        } else if (message.isEmpty()) {
            error = "本文がありません！";
        } else if (key.isEmpty() && subject.isEmpty()) {
            error = "サブジェクトが存在しません！";
        } else if (!key.isEmpty() && !board.threads.containsKey(key)) {
            error = "該当するスレッドは存在しません！";
        }
        String html;
        if (error != null) {
            html = "<html><!-- 2ch_X:error --><head><title>ＥＲＲＯＲ！</title></head><body><b>ＥＲＲＯＲ：" + error
                    + "</b><div class=\"reload\"><a href=\"javascript:history.back()\">戻る</a></div></body></html>";
        } else {
            String host = ex.getRemoteAddress().getAddress().getHostAddress();
            if (key.isEmpty()) {
                newThread(board, subject, name, mail, message, host);
            } else {
                addPost(board.threads.get(key), name, mail, message, host);
            }
            html = "<html><!-- 2ch_X:true --><head><title>書きこみました。</title></head><body>書きこみが終わりました。</body></html>";
        }
        send(ex, 200, "text/html; charset=" + (raw ? "EUC-JP" : "Shift_JIS"), html.getBytes(charset), null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String lastModified) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (lastModified != null) {
            ex.getResponseHeaders().set("Last-Modified", lastModified);
        }
        boolean empty = status == 304 || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!empty) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        BoardServer s = new BoardServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.addBoard("/test/", "テスト板");
        s.addThread("/test/", "テストスレッド", "", "最初の書き込みです。");
        s.addBoard("/game/1234/", "ゲーム板");
        s.addThread("/game/1234/", "雑談スレッド", "", "EUC-JP の板です。");
        System.out.println("Board server at " + s.url() + " : " + s.url() + "/test/ and " + s.url() + "/game/1234/");
    }
}
