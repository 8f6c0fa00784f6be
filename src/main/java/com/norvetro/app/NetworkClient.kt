package com.norvetro.app

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * NetworkClient
 *
 * Singleton OkHttpClient shared across the entire process, created lazily on first use.
 *
 * Configuration:
 * - followRedirects & followSslRedirects: True.
 * - retryOnConnectionFailure: True.
 * - timeouts: 12s connect, 20s read, 15s write.
 */
object NetworkClient {
    /**
     * Built once on first access; sharing one client lets all callers reuse the same pool of up to
     * 5 idle connections, each kept for 5 minutes.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }
}
