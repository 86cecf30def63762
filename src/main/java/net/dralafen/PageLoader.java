/*
 * Loads one page of text. It fetches the url with OkHttp as a GET or form POST, parses the body
 * with a ContentParser, keeps the parsed text in a CacheManager keyed by the url, formats it with
 * a TextTransformer and returns it with the HTTP status in a PageResult. Callers set the url and
 * options through the chaining setters and then call load(), which chooses between stored text and
 * the network based on preferCache, connectivity and cacheAge. OkHttp's HTTP cache forms a second
 * layer, whose headers the interceptors rewrite. Status 101 is broadcast through LocalBroadcaster
 * at several steps.
 */
package net.dralafen;

import android.content.Context;

import content.ContentParser;
import content.DefaultContentParser;
import content.PageResult;
import content.TextTransformer;

import app.cache.CacheManager;
import app.support.AppUtil;
import app.support.LocalBroadcaster;
import app.support.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PageLoader {
    private static final String TAG = "a";
    private final Interceptor networkInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response networkResponse = chain.proceed(chain.request());
            String cacheControl = networkResponse.header("Cache-Control");
            return networkResponse.newBuilder()
                    .removeHeader("Pragma")
                    .header("Cache-Control",
                            cacheControl != null && !cacheControl.contains("no-store") && !cacheControl.contains("no-cache") && !cacheControl.contains("must-revalidate") && !cacheControl.contains("max-age=0") ?
                                    "public, only-if-cached, max-age=600"
                                    : "public, max-age=600")
                    .addHeader("User-Agent", UserAgents.buildAppUserAgent(context))
                    .build();
        }
    };
    /**
     * When AppUtil.isOnline reports no connection, the request is forced to only-if-cached, so
     * OkHttp answers from its cache or with a 504 instead of going to the network. Online requests
     * pass through unchanged.
     */
    private final Interceptor offlineInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (!AppUtil.isOnline(context)) {
                request = request.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached")
                        .addHeader("User-Agent", UserAgents.buildAppUserAgent(context))
                        .build();
            }
            return chain.proceed(request);
        }
    };
    protected Context context;
    protected LocalBroadcaster tracker;
    protected ContentParser parser;
    protected boolean preferCache;
    protected TextTransformer textFormatter;
    protected PageResult result;
    protected String url;
    protected String cacheKey;
    /**
     * Passed to CacheManager.isFresh in load() to decide whether stored text can be reused while
     * online.
     */
    protected int cacheAge;
    protected CacheManager cacheStore;
    /**
     * Starts at 200 and changes only in fetchContent, so after a load that reads stored text, the
     * result carries the code of the last fetch, or 200 if none has run.
     */
    protected int responseCode;
    protected String referer;
    protected String userAgent;
    protected String cookie;
    protected HashMap<String, String> formParams;
    /**
     * Empty means OkHttp decodes the body itself; otherwise this charset name is used to decode
     * the raw bytes.
     */
    protected String charset;

    public PageLoader(Context context) {
        this.context = context;
        this.tracker = new LocalBroadcaster(context);
        parser = new ContentParser(context);
        textFormatter = new TextTransformer().setMaxSize(100).setRatio(1.6f);
        result = new PageResult();
        userAgent = UserAgents.buildAppUserAgent(context);
        responseCode = 200;
        formParams = new HashMap<>();
        charset = "";
    }

    /**
     * Builds a new client on every fetch, each with a Cache over the same folder from
     * HttpCacheUtil.
     */
    private OkHttpClient buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Added first, so it runs before offlineInterceptor. It sets the chosen User-Agent, the
        // optional Referer and Cookie, and a max-stale of 10 minutes; when offline, the next
        // interceptor's header() call replaces that Cache-Control.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder builder = request.newBuilder()
                        .removeHeader("Pragma")
                        .addHeader("User-Agent", userAgent)
                        .cacheControl(new CacheControl.Builder()
                                .maxStale(10, TimeUnit.MINUTES)
                                .build())
                        .method(request.method(), request.body());
                if (referer != null) {
                    builder = builder.addHeader("Referer", referer);
                }
                if (cookie != null) {
                    builder = builder.addHeader("Cookie", cookie);
                }
                return chain.proceed(builder.build());
            }
        });
        Cache cache = HttpCacheUtil.createCache(context);
        // The network interceptor sits between the cache and the server, so its rewritten
        // Cache-Control is what the cache sees.
        builder.addNetworkInterceptor(networkInterceptor).addInterceptor(offlineInterceptor).cache(cache);
        return builder.build();
    }

    public PageLoader setCacheAge(int cacheAge) {
        this.cacheAge = cacheAge;
        return this;
    }

    public PageLoader setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    public PageLoader setCookie(String cookie) {
        this.cookie = cookie;
        return this;
    }

    public PageLoader setTextFormatter(TextTransformer textFormatter) {
        this.textFormatter = textFormatter;
        return this;
    }

    public PageResult load() {
        String text;
        tracker.sendStatus(101);
        // Each call binds cacheKey to the current url.
        cacheKey = url;
        // One CacheManager is reused across loads and only given a new key.
        if (cacheStore == null) {
            cacheStore = new CacheManager(context, cacheKey);
        } else {
            cacheStore.setKey(cacheKey);
        }
        if (parser == null) {
            parser = new DefaultContentParser(context);
        }
        // With preferCache set and stored text present, the stored text is used without checking
        // freshness or connectivity.
        if (preferCache && cacheStore.exists()) {
            Logger.logTagged(TAG, "Read cached contents 1");
            text = cacheStore.readData();
        } else if (AppUtil.isOnline(context) || !cacheStore.exists()) {
            if (cacheStore.isFresh(cacheAge)) {
                Logger.logTagged(TAG, "Read cached contents 3");
                text = cacheStore.readData();
            } else {
                Logger.logTagged(TAG, "Read network contents");
                // A failed fetch returns an empty string with responseCode 999; the cache keeps its
                // old content then.
                String html = fetchContent();
                if (parser == null) Logger.logTagged(TAG, "response null");
                // The text that is stored and returned is the parser's output, not the raw HTML.
                text = parser.parse(html);
                try {
                    if (responseCode != 999) {
                        cacheStore.write(text);
                        Logger.logTagged(TAG, "CACHE WRITE");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tracker.sendStatus(101);
            }
        } else {
            // Offline with stored text: it is read even if it is older than cacheAge.
            Logger.logTagged(TAG, "Read cached contents 2");
            text = cacheStore.readData();
        }
        // A null textFormatter yields empty content rather than the unformatted text.
        if (textFormatter != null) {
            text = textFormatter.transform(text);
        } else {
            text = "";
        }
        tracker.sendStatus(101);
        // The same PageResult is filled on every call unless setResult replaces it; a null result
        // returns a new empty PageResult without this text or code.
        if (result != null) {
            result.setContent(text);
            result.setResponseCode(responseCode);
            tracker.sendStatus(101);
            return result;
        } else {
            return new PageResult();
        }
    }

    public PageLoader setUserAgent(String userAgent) {
        String agent;
        // Maps keys to builders: fake, pc, bbs, iphone, android, generic. Both generic and any
        // unknown key give the app User-Agent. A null key throws NullPointerException from the
        // string switch.
        switch (userAgent) {
            case "fake":
                agent = UserAgents.buildEsedroidUserAgent(context);
                break;
            case "pc":
                agent = UserAgents.buildIeUserAgent(context);
                break;
            case "bbs":
                agent = UserAgents.buildAndroidUserAgent(context);
                break;
            case "iphone":
                agent = UserAgents.buildIphoneUserAgent(context);
                break;
            case "android":
                agent = UserAgents.buildChromeUserAgent(context);
                break;
            case "generic":
                agent = UserAgents.buildAppUserAgent(context);
                break;
            default:
                agent = UserAgents.buildAppUserAgent(context);
        }
        this.userAgent = agent;
        return this;
    }

    public String fetchContent() {
        tracker.sendStatus(101);
        OkHttpClient client = buildClient();
        try {
            Response response;
            Request.Builder builder;
            // An empty map sends a GET; otherwise each entry goes into a form-encoded POST body.
            // addEncoded treats names and values as already percent-encoded, so callers must
            // encode them.
            if (formParams.isEmpty()) {
                builder = new Request.Builder()
                        .url(url)
                        .get();
            } else {
                FormBody.Builder requestBody = new FormBody.Builder();
                for (Map.Entry<String, String> entry : formParams.entrySet()) {
                    requestBody.addEncoded(entry.getKey(), entry.getValue());
                }
                FormBody body = requestBody.build();
                builder = new Request.Builder()
                        .url(url)
                        .post(body);
            }
            response = client.newCall(builder.build()).execute();
            responseCode = response.code();
            // An empty charset lets OkHttp decode by the response's Content-Type, defaulting to
            // UTF-8. Otherwise the bytes are decoded with the named charset, and an unknown name
            // throws UnsupportedEncodingException, an IOException caught below.
            if (charset.isEmpty()) {
                ResponseBody body = response.body();
                return Objects.requireNonNull(body).string();
            } else {
                ResponseBody body = response.body();
                return new String(Objects.requireNonNull(body).bytes(), charset);
            }
        } catch (IOException | IllegalArgumentException e) {
            responseCode = 999;
            e.printStackTrace();
            tracker.sendStatus(101);
            return "";
        }
    }

    public PageLoader setPreferCache(boolean preferCache) {
        this.preferCache = preferCache;
        return this;
    }

    public PageLoader setParser(ContentParser parser) {
        this.parser = parser;
        return this;
    }

    public PageLoader setFormParams(HashMap<String, String> formParams) {
        this.formParams = formParams;
        return this;
    }

    public PageLoader setResult(PageResult result) {
        this.result = result;
        return this;
    }

    public PageLoader setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    public PageLoader setUrl(String url) {
        this.url = url;
        return this;
    }
}
