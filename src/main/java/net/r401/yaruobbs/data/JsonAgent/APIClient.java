/*
 * Fetches archive listings from a JSON API with Retrofit and turns them into ListState objects
 * through JIConverter. Each execute call builds a fresh OkHttpClient with a disk cache and three
 * interceptors. One relaxes request caching, one forces cache-only requests while offline, and a
 * network interceptor rewrites response Cache-Control so responses are cached for 60 seconds. The
 * progress value 70 is broadcast once the HTTP call returns, and I/O failures come back as a
 * ListState rather than an exception.
 */
package net.r401.yaruobbs.data.JsonAgent;

import android.content.Context;

import net.dralafen.HttpCacheUtil;
import net.dralafen.UserAgents;

import app.support.LocalBroadcaster;
import app.support.AppUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.r401.yaruobbs.data.model.Item;

import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import app.settings.ListState;
import app.settings.StorageKey;
import app.settings.SortOrder;

import settings.PreferenceStore;

/**
 * APIClient - やるお鯖API通信処理
 * APIサーバーからJSONデータを取得する
 */
public class APIClient {
    private static final String TAG = APIClient.class.getSimpleName();
    private static final String API_URL = "https://api.bbs-archive.example/";

    private final Context mContext;
    private final LocalBroadcaster progressReporter;

    public APIClient(Context context) {
        this.mContext = context;
        this.progressReporter = new LocalBroadcaster(context);
    }

    /**
     * Registered as a network interceptor, so it sees only responses that came from the server,
     * and its header changes decide how OkHttp caches them. When the server sends no Cache-Control
     * or one that forbids reuse, the response becomes public with max-age 60; otherwise
     * only-if-cached is set alongside max-age 60.
     */
    private final Interceptor REWRITE_RESPONSE_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            String cacheControl = originalResponse.header("Cache-Control");
            Response.Builder responseBuilder;

            if (cacheControl == null ||
                    cacheControl.contains("no-store") ||
                    cacheControl.contains("no-cache") ||
                    cacheControl.contains("must-revalidate") ||
                    cacheControl.contains("max-age=0")
            ) {
                responseBuilder = originalResponse.newBuilder()
                        .removeHeader("Pragma").header("Cache-Control", "public, max-age=" + 60);
            } else {
                responseBuilder = originalResponse.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached, max-age=" + 60);
            }

            return responseBuilder
                    .addHeader("User-Agent", UserAgents.buildAndroidUserAgent(mContext))
                    .build();
        }
    };

    /**
     * Registered as an application interceptor. When AppUtil.isOnline reports no connection, the
     * request is rewritten to only-if-cached, so OkHttp answers from the cache or, with nothing
     * cached, with its own 504 response.
     */
    private final Interceptor REWRITE_RESPONSE_INTERCEPTOR_OFFLINE = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (!AppUtil.isOnline(mContext)) {
                request = request.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached")
                        .addHeader("User-Agent", UserAgents.buildAndroidUserAgent(mContext))
                        .build();
            }
            return chain.proceed(request);
        }
    };

    /**
     * Both kinds call the same archives endpoint; the only difference is the StorageKey passed to
     * the converter, AAWebViewList for view lists and AAWebSetList for every other kind.
     */
    public ListState execute(Item item, boolean nsfw) {
        Retrofit adapter = initAdapter();
        final SortOrder sortKey = item.sortKey;
        // NAME_ASC sends order=col1; any other sort key sends col2.
        String sort = (sortKey == SortOrder.NAME_ASC) ? "col1" : "col2";
        ListState ret;
        // r18 is 0 when nsfw is true and 1 otherwise.
        int r18 = nsfw ? 0 : 1;
        try {
            switch (item.kind) {
                case AAWebViewList:
                    retrofit2.Response<JsonEntry.Archives> viewListResponse;
                    viewListResponse = adapter.create(Archives.class).get(sort, item.id, r18, item.extra).execute();
                    progressReporter.sendStatus(70);
                    // For a non-success status Retrofit's body() is null, so the converter returns
                    // only the HTTP code in statusCode.
                    ret = JIConverter.json2itemlist(viewListResponse.body(), viewListResponse.code(), StorageKey.AAWebViewList);
                    break;

                case AAWebSet:
                default:
                    retrofit2.Response<JsonEntry.Archives> setListResponse = adapter.create(Archives.class).get(sort, item.id, r18, item.extra).execute();
                    progressReporter.sendStatus(70);
                    return JIConverter.json2itemlist(setListResponse.body(), setListResponse.code(), StorageKey.AAWebSetList);
            }
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            ListState itemList = new ListState();
            itemList.currentItem = item;
            // On IOException the caller gets 400 in statusCode and its own item back, with no list.
            itemList.statusCode = 400;
            return itemList;
        }
    }

    /**
     * Builds a new client and Retrofit instance on every call, using the cache that HttpCacheUtil
     * creates for this context.
     */
    protected Retrofit initAdapter() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Cache cache = HttpCacheUtil.createCache(mContext);

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain)
                    throws IOException {
                Request original = chain.request();

                // maxStale of one minute lets OkHttp serve a cached response up to a minute past
                // its freshness. This interceptor is added first, so when offline the later
                // interceptor's Cache-Control header replaces this one.
                Request.Builder requestBuilder = original.newBuilder()
                        .removeHeader("Pragma")
                        .cacheControl(new CacheControl.Builder()
                                .maxStale(1, TimeUnit.MINUTES).build())
                        .addHeader("User-Agent", UserAgents.buildAndroidUserAgent(mContext))
                        .method(original.method(), original.body());
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });



        OkHttpClient client = builder
                .addNetworkInterceptor(REWRITE_RESPONSE_INTERCEPTOR)
                .addInterceptor(REWRITE_RESPONSE_INTERCEPTOR_OFFLINE)
                .cache(cache)
                .build();

        return new Retrofit.Builder()
                // The base URL can be changed under the setting "aa_api_url"; API_URL is its default.
                .baseUrl(new PreferenceStore(mContext).getPreferences().getString("aa_api_url", API_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }


    /**
     * Retrofit leaves out a query parameter whose value is null, so a null item.extra sends no s
     * parameter.
     */
    interface Archives {
        @GET("/aa/api/v1/archives.json")
        Call<JsonEntry.Archives> get(@Query("order") String order,
                                     @Query("parent_id") long id,
                                     @Query("r18") Integer r18,
                                     @Query("s") String s
        );
    }
}
