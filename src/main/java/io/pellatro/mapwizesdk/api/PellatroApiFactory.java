/*
 * Keeps one PellatroApi and one OkHttpClient per configuration in static maps, each built on first
 * request while holding the class lock. Because the configuration is the map key, its equals and
 * hashCode decide whether two configurations share an instance. The Cache is created by the first
 * client built and is reused by all later ones.
 */
package io.pellatro.mapwizesdk.api;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One api and one HTTP client per configuration. The clients share one disk cache (sized by the
 * first configuration's cacheSize) and, when the network fails, answer a GET from that cache.
 */
public class PellatroApiFactory {

    private static final Map<PellatroConfiguration, PellatroApi> apis = new HashMap<>();
    private static final Map<PellatroConfiguration, OkHttpClient> clients = new HashMap<>();
    private static Cache cache;

    /**
     * Synchronized so that two threads asking at once cannot both miss and create two apis for the
     * same configuration.
     */
    public static synchronized PellatroApi getApi(PellatroConfiguration configuration) {
        PellatroApi api = apis.get(configuration);
        if (api == null) {
            api = new PellatroApiImpl(configuration);
            apis.put(configuration, api);
        }
        return api;
    }

    public static synchronized OkHttpClient getOkHttpclient(PellatroConfiguration configuration) {
        OkHttpClient client = clients.get(configuration);
        if (client == null) {
            if (cache == null) {
                // The cache directory comes from the first configuration's context. The cacheSize
                // of any later configuration is ignored.
                File cacheDir = new File(configuration.getContext().getCacheDir(), "pellatro_http");
                cache = new Cache(cacheDir, configuration.getCacheSize());
            }
            client = new OkHttpClient.Builder()
                    .cache(cache)
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        try {
                            return chain.proceed(request);
                        } catch (IOException e) {
                            // Only a GET is retried from the cache. For any other method, the
                            // original IOException is rethrown unchanged.
                            if (!"GET".equals(request.method())) {
                                throw e;
                            }
                            // FORCE_CACHE makes OkHttp answer only from the cache. If nothing is
                            // cached, OkHttp returns a 504 response instead of throwing.
                            return chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build());
                        }
                    })
                    .build();
            clients.put(configuration, client);
        }
        return client;
    }
}
