package com.alteto.disploy.data.network

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import java.io.File

/** The one on-disk media cache (LRU, 512 MB in cacheDir/media_cache) that players and the prefetcher share. */
@OptIn(UnstableApi::class)
object MediaCache {
    private const val MAX_BYTES = 512L * 1024 * 1024

    private var shared: SimpleCache? = null

    /** The shared cache, created on first use; SimpleCache allows only one instance per folder. */
    @Synchronized
    internal fun cache(context: Context): SimpleCache = shared ?: SimpleCache(
        File(context.cacheDir, "media_cache"),
        LeastRecentlyUsedCacheEvictor(MAX_BYTES),
        StandaloneDatabaseProvider(context.applicationContext)
    ).also { shared = it }

    /** Reads through the shared cache from [NetworkClient.mediaOkHttpClient]; a cache error falls back to the network. */
    internal fun cacheDataSourceFactory(context: Context): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(NetworkClient.mediaOkHttpClient))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    /** Media source factory for ExoPlayer that loads through the shared cache. */
    fun mediaSourceFactory(context: Context): MediaSource.Factory =
        DefaultMediaSourceFactory(cacheDataSourceFactory(context))
}
