/*
 * Downloads media into the shared MediaCache so later playback reads it from disk. prefetch drops
 * any URL already in inFlight and hands the rest to the executor. Each task first checks whether
 * the cache holds the whole content. If it does not, the task runs a CacheWriter through
 * MediaCache's cache data source, so the bytes land where players read them. The URL leaves
 * inFlight when its task ends, whether it succeeded or failed.
 */
package com.alteto.disploy.data.network

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import com.alteto.disploy.utils.AppLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Downloads media into [MediaCache] ahead of playback, one file at a time on a background thread. */
@OptIn(UnstableApi::class)
object MediaPrefetcher {
    private const val TAG = "MediaPrefetcher"

    /**
     * A daemon thread, so this worker does not keep the JVM from exiting.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "media-prefetch").apply { isDaemon = true }
    }
    /**
     * A concurrent set, because URLs are added on the caller's thread and removed on the executor
     * thread.
     */
    private val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Queues each URL not already queued; fully cached ones are skipped and failures only logged. */
    fun prefetch(context: Context, urls: List<String>) {
        val appContext = context.applicationContext
        for (url in urls) {
            // add returns false for a URL that is already queued or downloading, including a
            // repeat within the same list.
            if (!inFlight.add(url)) continue
            executor.execute {
                try {
                    val dataSpec = DataSpec(Uri.parse(url))
                    // The key comes from the default key factory, the same one the cache data
                    // source uses because MediaCache sets no other.
                    if (!isFullyCached(appContext, CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec))) {
                        val dataSource = MediaCache.cacheDataSourceFactory(appContext).createDataSource()
                        CacheWriter(dataSource, dataSpec, null, null).cache()
                        AppLogger.d(TAG, "cached $url")
                    }
                } catch (e: Exception) {
                    AppLogger.w(TAG, "prefetch failed for $url: ${e.message}", e)
                } finally {
                    // Removing the URL in finally lets a later prefetch call queue it again after
                    // a failure.
                    inFlight.remove(url)
                }
            }
        }
    }

    private fun isFullyCached(context: Context, key: String): Boolean {
        val cache = MediaCache.cache(context)
        // The length is unset when it was never recorded, for example when nothing is cached yet,
        // and then the content counts as not fully cached.
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(key))
        return length != C.LENGTH_UNSET.toLong() && cache.isCached(key, 0, length)
    }
}
