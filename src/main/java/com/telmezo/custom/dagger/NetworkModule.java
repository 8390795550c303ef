/*
 * Dagger module that builds one shared OkHttp client and, on top of it, one ApiClient. The client
 * runs every call through an OfflineCacheInterceptor that works in an "http" folder under the
 * app's cache directory.
 */
package com.telmezo.custom.dagger;

import android.content.Context;

import com.telmezo.data.api.ApiClient;
import com.telmezo.data.api.OfflineCacheInterceptor;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.config.AppConfig;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;

@Module
public class NetworkModule {

    private final File _cacheDir;

    public NetworkModule(Context context) {
        // The directory is only named here; nothing in this module creates it.
        _cacheDir = new File(context.getCacheDir(), "http");
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {
        // Connecting may take up to 15 s and each read up to 30 s; the interceptor is added as an
        // application interceptor.
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new OfflineCacheInterceptor(_cacheDir))
                .build();
    }

    @Provides
    @Singleton
    ApiClient provideApiClient(AppConfig config, EventBus bus, OkHttpClient client) {
        return new ApiClient(config, bus, client);
    }
}
