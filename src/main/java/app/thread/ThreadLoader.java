/*
 * Downloads thread pages and dat files through OkHttp, keeps them in a DatCache keyed by URL, and
 * hands the text to a PostParser that builds a ListState for one page of posts. Callers set the
 * URL and options through the chaining setters, then call loadThread, loadContents, loadDat or
 * loadItem, each of which first points the shared cache at the current URL. fetchPage builds a new
 * client on every call and records the response size and Last-Modified in the cache. loadDat reads
 * those values back so it can ask for newer data only, and it turns on rangeMode for the request
 * interceptor to see.
 */
package app.thread;

import android.content.Context;

import app.parse.DatCache;
import app.parse.HtmlThreadParser;
import app.parse.PostParser;

import app.settings.AaMode;
import app.settings.ListState;

import app.support.AppUtil;
import app.support.Logger;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import content.ContentParser;
import content.PageResult;

import content.TextTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.dralafen.HttpCacheUtil;
import net.dralafen.PageLoader;
import net.dralafen.UserAgents;

import net.r401.yaruobbs.data.model.Item;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.codec.net.URLCodec;

public class ThreadLoader extends PageLoader {

    private static final String TAG = ThreadLoader.class.getSimpleName();
    /**
     * Created lazily by the load methods and re-keyed to each new URL. fetchPage writes
     * rawDataSize and lastModified into it, so one of the load methods has to set it up before
     * fetchPage runs.
     */
    private DatCache cache;

    private PostParser postParser;
    private AaMode aaMode;
    private int page;

    /**
     * When true, loadDat does not fetch at all if a cache file already exists, and serves stale
     * data as it is.
     */
    private  Boolean skipWebIfCached;
    private int postsPerPage;

    /**
     * Set by loadDat and read by the request interceptor in buildClient; loadDat clears it again
     * before parsing.
     */
    boolean rangeMode = false;

    public ThreadLoader(Context context) {
        super(context);
        this.userAgent = UserAgents.buildAndroidUserAgent(this.context);
        this.skipWebIfCached = false;
        // Defaults are 300 posts per page, starting on page 1.
        this.postsPerPage = 300;

        this.page = 1;
    }

    /**
     * Decompresses a gzip body and decodes it as MS932 whatever charset is configured; any
     * IOException, such as one from a corrupt stream, gives an empty string.
     */
    private static String gunzipToString(byte[] raw) {
        String str;
        try {
            InputStream in= new GZIPInputStream(new ByteArrayInputStream(raw));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int ch;
            while((ch=in.read()) != -1) outputStream.write(ch);
            str = outputStream.toString("MS932");
        } catch (IOException ex) {
            str = "";
            ex.printStackTrace();
        }
        return str;
    }
    private OkHttpClient buildClient() {
        // Connect and write timeouts are 10 seconds, while the read timeout stays at the OkHttp
        // default.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();

                // Every request carries the stored user agent, and also the referer and cookie
                // when they have been set.
                Request.Builder requestBuilder = originalRequest
                        .newBuilder()
                        .addHeader("Pragma", "no-cache")
                        .addHeader("Cache-Control", "no-cache")
                        .addHeader("User-Agent", userAgent)
                        .cacheControl(new CacheControl.Builder().build())
                        .method(originalRequest.method(), originalRequest.body());

                if (referer != null) {
                    requestBuilder = requestBuilder.addHeader("Referer", referer);
                }
                if (cookie != null) {
                    requestBuilder = requestBuilder.addHeader("Cookie", cookie);
                }
                // Example: with 52000 cached bytes the request sends Range: bytes=52000- so only
                // appended data comes back, plus If-Modified-Since from the last saved response.
                if(rangeMode){
                    Logger.logTagged(TAG, "Range Header Mode: ON "+ ThreadLoader.this.cache.rawDataSize + " "+ThreadLoader.this.cache.lastModified );
                    requestBuilder = requestBuilder.
                            addHeader("Range",  String.format("bytes=%s-", ThreadLoader.this.cache.rawDataSize))
                            .addHeader("If-Modified-Since", ThreadLoader.this.cache.lastModified)
                            .removeHeader("Accept-Encoding");
                }
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        Cache cache = HttpCacheUtil.createCache(this.context);
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        // The cache interceptor rewrites network responses before OkHttp's HTTP cache stores them,
        // and the offline interceptor rewrites requests when there is no connection, so that they
        // are answered from that cache.
        return builder.cookieJar(cookieJar)
                .addNetworkInterceptor(cacheInterceptor)
                .addInterceptor(offlineInterceptor)
                .cache(cache)
                .build();
    }

    /**
     * These overrides only narrow the return type to ThreadLoader, so that inherited setters chain
     * with the ones declared here.
     */
    @Override
    public ThreadLoader setCacheAge(int cacheAge) {
        super.setCacheAge(cacheAge);
        return this;
    }
    @Override
    public ThreadLoader setCharset(String charset) {
        super.setCharset(charset);
        return this;
    }
    @Override
    public ThreadLoader setCookie(String cookie) {
        super.setCookie(cookie);
        return this;
    }
    @Override
    public ThreadLoader setTextFormatter(TextTransformer textFormatter) {
        super.setTextFormatter(textFormatter);
        return this;
    }

    /**
     * Returns the raw page text, or an empty string when offline without touching the network; the
     * cache is only re-keyed here and never read.
     */
    public String loadThread(String url) {
        this.url = url;
        this.cacheKey = url;
        if (this.cache == null) {
            this.cache=new DatCache(this.context, this.cacheKey);
        }else{
            this.cache.setKey(this.cacheKey);
        }
        if (AppUtil.isOnline(this.context) ) {
            return this.fetchPage(this.url);
        } else {
            return "";
        }
    }
    /**
     * Sends a GET when no form parameters are set, and otherwise a form POST to this.url rather
     * than to the url argument. It returns the decoded body on a successful response and an empty
     * string on any other status. An IOException, a null body or a bad argument also returns an
     * empty string and sets responseCode to 999.
     */
    public String fetchPage(String url) {
        tracker.sendStatus(101);
        final OkHttpClient client = buildClient();
        try {
            Request.Builder builder;
            String content = "";
            if(this.formParams.isEmpty()) {
                builder = new Request.Builder()
                        .url(url)
                        .get();

            }else{
                // Build a form-urlencoded body, encoding each value
                // first by HtmlEscaper.escapeText and then by URLCodec#encode().
                FormBody.Builder formBuilder = new FormBody.Builder();
                URLCodec urlCodec = new URLCodec();

                // Characters the charset cannot hold therefore reach the server as &#n;
                // references, and addEncoded keeps the percent-encoded value unchanged; keys are
                // added without encoding.
                for (Map.Entry<String, String> entry : this.formParams.entrySet()) {
                    String escaped = HtmlEscaper.escapeText(entry.getValue(), this.charset);
                    String encoded = urlCodec.encode(escaped, this.charset);
                    formBuilder.addEncoded(entry.getKey(), encoded);
                }
                FormBody formData = formBuilder.build();

                builder = new Request.Builder()
                        .url(this.url)
                        .post(formData);

            }
            final Call call = client.newCall(builder.build());
            final Response response = call.execute();
            this.responseCode = response.code();
            if (response.isSuccessful() && this.responseCode != 429) {
                byte[] body = Objects.requireNonNull(response.body()).bytes();

                int totalSize =  0;
                int gzipMode = 0;
                int rangeFound = 0;
                // For a range reply, Content-Range ends in /total: bytes 52000-60999/61000 gives
                // 61000, which becomes the cached size. Without that header the body length is
                // used, and an empty body leaves the cached size unchanged.
                if( body.length > 0) {
                    Pattern rangePattern = Pattern.compile("/(\\d+)");
                    for (String headerName : response.headers().names()) {
                        if( headerName.equalsIgnoreCase("Content-Range")  ){
                            rangeFound = 1;
                            Matcher m = rangePattern.matcher(response.header(headerName));
                            if(m.find()) {
                                totalSize =  Integer.parseInt(m.group(1));
                            }
                        }
                        // Any Content-Encoding header counts, whatever its value.
                        if (headerName.equalsIgnoreCase("Content-Encoding")) {
                            gzipMode = 1;
                        }

                    }
                    this.cache.rawDataSize = (totalSize > 0)? totalSize: body.length;
                }
                String lastModified = response.header("Last-Modified");
                if(lastModified != null && (!lastModified.isEmpty())) {
                    this.cache.lastModified = lastModified;
                }
                // With no charset set, the body is decoded by its content type. Otherwise a range
                // reply marked as encoded is gunzipped by hand, and every other body is decoded in
                // the configured charset.
                if(this.charset.isEmpty()) {
                    content = ResponseBody.create(body, response.body().contentType()).string();
                    response.body().close();
                }else {
                    if (gzipMode == 1 && rangeFound == 1) {
                        content = ThreadLoader.gunzipToString(body.clone());
                    } else {
                        response.body().close();
                        content = new String(body, this.charset);
                    }
                }
            }else {
                response.body().close();
            }
            return content;
        } catch (IOException | NullPointerException | IllegalArgumentException e) {
            this.responseCode = 999;
            e.printStackTrace();
        }
        // Reached only after an exception, since every other path returns inside the try block.
        tracker.sendStatus(101);
        return "";
    }

    // Reads the page from the cache or the web, depending on the cache state and connectivity.
    public ListState loadContents() {
        tracker.sendStatus(101);
        // Unlike loadDat, there is no partial fetch here: the whole page is fetched and replaces
        // the cached copy.
        this.cacheKey = this.url;
        if (this.cache == null) {
            this.cache=new DatCache(this.context, this.cacheKey);
        }else{
            this.cache.setKey(this.cacheKey);
        }
        String url = this.url;
        String content;
        // Sources are tried in order: the cache when preferCache is set and a file exists, then
        // the cache when offline and a file exists, then a fetch when the cache is older than
        // cacheAge, and otherwise the cached copy. Offline with no file falls through to the
        // freshness test.
        if (this.preferCache && this.cache.exists()) {
            Logger.logTagged(TAG, "Read cached contents 1");
            content = this.cache.readData();
        } else if (!AppUtil.isOnline(this.context) && this.cache.exists()) {
            Logger.logTagged(TAG, "Read cached contents 2");
            content = this.cache.readData();
        } else if (!this.cache.isFresh(this.cacheAge)) {
            Logger.logTagged(TAG, "Read cached contents + web contents");
            content = fetchPage(url);
            // An empty result, whether from a failed request or an empty page, leaves the cached
            // copy untouched.
            if (!content.isEmpty()) {
                try {
                    this.cache.write(content);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            tracker.sendStatus(101);
        } else {
            Logger.logTagged(TAG, "Read cached contents 3");
            content = this.cache.readData();
        }
        // Without a parser, an empty ListState is returned and the text is dropped; unlike
        // loadDat, statusCode is not set.
        ListState contents = this.postParser != null
                ? this.postParser.parse(content, this.page, this.postsPerPage, this.aaMode)
                : new ListState();
        tracker.sendStatus(101);
        return contents;
    }

    // Reads the dat file, fetching only the part that is newer than the cached data. One load at a
    // time, so that two loads of a thread do not both append the part that they fetched.
    public ListState loadDat() {
        synchronized (ThreadLoader.class) {
            tracker.sendStatus(101);
            this.cacheKey = this.url;
            if (this.cache == null) {
                this.cache=new DatCache(this.context, this.cacheKey);
            }else{
                this.cache.setKey(this.cacheKey);
            }
            // The saved metadata is loaded before the tests below, which read datLine and
            // rawDataSize to decide how much to request.
            this.cache.readMeta();
            String url = this.url;
            int postCount;
            // For URLs on that host the request asks by post number: with 120 cached lines the URL
            // gets 121- appended. Every other host relies on the byte Range that the interceptor
            // adds.
            if (url.contains("shitaraba.net") && (postCount = this.cache.datLine) > 0) {
                // request only the posts after the cached ones
                url = String.format("%s%s-", this.url, postCount + 1);
            } else if (!this.url.contains("shitaraba.net") && this.cache.rawDataSize > 0) {
                // request only the bytes after the cached data
                rangeMode = true;
            }
            String content;
            if (this.preferCache && this.cache.exists()) {
                Logger.logTagged(TAG, "Read cached contents 1");
                content = this.cache.readData();
            } else if (!AppUtil.isOnline(this.context) && this.cache.exists()) {
                Logger.logTagged(TAG, "Read cached contents 2");
                content = this.cache.readData();
            } else if (!this.cache.isFresh(this.cacheAge)) {
                String newContent;
                // With skipWebIfCached an existing file is kept without fetching. When there is no
                // file, a full fetch from that host is passed through HtmlThreadParser before it
                // is stored; that conversion happens only in this branch.
                if (skipWebIfCached) {
                    if (this.cache.exists()) {
                        newContent = "";
                    } else {
                        newContent = fetchPage(url);
                        if (url.contains("shitaraba")) {
                            newContent = new HtmlThreadParser().parseThread(newContent);
                        }
                    }
                } else {
                    newContent = fetchPage(url);
                }
                // New text is appended to the cached text, relying on the range or post-number
                // request above to return only the missing tail. A non-2xx reply, such as 304,
                // gives empty text, so nothing is written and the cached copy is parsed.
                content = this.cache.readData() + newContent;
                if (!newContent.isEmpty()) {
                    // The line count and byte size saved here become the starting point of the
                    // next partial request.
                    this.cache.datLine = this.cache.countLines(content);
                    Logger.logTagged(TAG, "DAT INFO : " + this.cache.datLine + " " + this.cache.rawDataSize + " " + this.cache.lastModified);
                    try {
                        this.cache.write(content);
                        this.cache.writeMeta(this.cache.datLine, this.cache.rawDataSize, this.cache.lastModified);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                tracker.sendStatus(101);
            } else {
                Logger.logTagged(TAG, "Read cached contents 3");
                content = this.cache.readData();
            }
            // Cleared before parsing, so that later fetchPage calls, for example from loadItem,
            // send no Range header.
            rangeMode = false;
            ListState contents;
            if (this.postParser != null && !content.isEmpty()) {
                contents = this.postParser.parse(content, this.page, this.postsPerPage, this.aaMode);
            } else {
                contents = new ListState();
            }
            // This is the code of the last fetch made by this loader, which may come from an
            // earlier call when this one only read the cache.
            contents.statusCode = this.responseCode;
            tracker.sendStatus(101);
            return contents;
        }
    }

    public ThreadLoader setPostParser(PostParser postParser) {
        this.postParser = postParser;
        return this;
    }
    public ThreadLoader setPage(int page) {
        this.page = page;
        return this;
    }

    @Override
    public ThreadLoader setParser(ContentParser parser) {
        super.setParser(parser);
        return this;
    }
    /**
     * Fetches the page as raw HTML into the ListState without parsing or caching it; when offline
     * it reports 504 and makes no request.
     */
    public ListState loadItem(Item result) {
        ListState contents = new ListState();
        contents.currentItem = result;
        this.cacheKey = this.url;
        if (this.cache == null) {
            this.cache=new DatCache(this.context, this.cacheKey);
        }else{
            this.cache.setKey(this.cacheKey);
        }
        if (!AppUtil.isOnline(this.context) ) {
            contents.statusCode = 504;
        }else {
            contents.html = this.fetchPage(this.url);
            contents.statusCode = this.responseCode;
        }
        return contents;

    }

    @Override
    public ThreadLoader setFormParams(HashMap<String, String> formParams) {
        super.setFormParams( formParams);
        return this;
    }
    @Override
    public ThreadLoader setResult(PageResult result) {
        super.setResult( result);
        return this;
    }
    @Override
    public ThreadLoader setReferer(String referer) {
        super.setReferer( referer);
        return this;
    }

    @Override
    public ThreadLoader setUrl(String url) {
        super.setUrl(url);
        return this;
    }

    public ThreadLoader setAaMode(AaMode aaMode) {
        this.aaMode = aaMode;
        return this;
    }

    /**
     * Passed to the parser together with the page number to choose which posts make up a page.
     */
    public ThreadLoader setPostsPerPage(int postsPerPage) {
        this.postsPerPage = postsPerPage;
        return this;
    }

    public ThreadLoader setSkipWebIfCached(Boolean skipWebIfCached) {
        this.skipWebIfCached = skipWebIfCached;
        return this;
    }

    @Override
    public ThreadLoader setPreferCache(boolean preferCache) {
        super.setPreferCache( preferCache);
        return this;
    }

    /**
     * Rewrites Cache-Control on network responses before the HTTP cache sees them. Responses with
     * no header, or with one that forbids or revalidates caching, become cacheable for one second;
     * all others are marked only-if-cached with max-age=0. A User-Agent header is also added to
     * the response.
     */
    private final Interceptor cacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Add cache control headers
            Response response = chain.proceed(chain.request());
            String cacheControl = response.header("Cache-Control");

            // Example: no-cache, or no header at all, gives public, max-age=1, while max-age=600
            // gives public, only-if-cached, max-age=0.
            boolean zeroAgeRequested =
                    cacheControl == null ||
                    (cacheControl.contains("no-store")
                            || cacheControl.contains("no-cache")
                            || cacheControl.contains("must-revalidate")
                            || cacheControl.contains("max-age=0"));

            Response.Builder builder = zeroAgeRequested
                    ? response.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, max-age=1")
                    : response.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached, max-age=0");
            return builder.addHeader("User-Agent", UserAgents.buildAndroidUserAgent(ThreadLoader.this.context)).build();


        }
    };

    /**
     * When offline, the request becomes only-if-cached, so OkHttp answers from its cache or
     * returns a 504, which fetchPage treats as a failure and turns into empty text.
     */
    private final Interceptor offlineInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (!AppUtil.isOnline(ThreadLoader.this.context) ) {
                request = request.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached")
                        .addHeader("User-Agent", UserAgents.buildAndroidUserAgent(ThreadLoader.this.context))
                        .build();
            }

            return chain.proceed(request);
        }
    };
}
