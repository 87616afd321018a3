/*
 * Loads remote images into ImageViews in the background and keeps decoded bitmaps in a shared LRU
 * cache keyed by URL. load checks the cache on the caller's thread; on a miss it queues fetch on a
 * two-thread pool, caches the result and posts it back to the view. fetch reads at most 4 MB,
 * decodes once for dimensions, then decodes again with a power-of-two sample size.
 */
package com.zennoza.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

object CatalogImageLoader {
    /**
     * With 128 tasks queued, extra tasks are silently dropped, so that view gets no image.
     */
    private val executor = ThreadPoolExecutor(
        2, 2, 0, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(128),
        ThreadPoolExecutor.DiscardPolicy(),
    )
    // Sized in kilobytes
    private val cache = object : LruCache<String, Bitmap>(12288) {
        // Each entry costs its kilobytes, at least 1, so the cap is about 12 MB.
        override fun sizeOf(key: String, value: Bitmap): Int = maxOf(1, value.byteCount / 1024)
    }

    fun load(view: ImageView, url: String, token: String) {
        // The tag is set before any early return, so results for earlier URLs are rejected.
        view.tag = url
        if (url.isBlank()) return
        cache.get(url)?.let { view.setImageBitmap(it); return }
        executor.execute {
            val bitmap = fetch(url, token) ?: return@execute
            cache.put(url, bitmap)
            view.post {
                // The view may now show another URL, so a stale bitmap is discarded.
                if (view.tag == url) view.setImageBitmap(bitmap)
            }
        }
    }

    private fun fetch(url: String, token: String): Bitmap? {
        val secureUrl = secureProviderImageAddress(url) ?: return null
        val connection = try { URL(secureUrl).openConnection() as HttpsURLConnection } catch (error: Throwable) { return null }
        return try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.useCaches = true
            connection.instanceFollowRedirects = false
            // An unknown length (-1) passes here; the read loop enforces the limit.
            if (connection.responseCode !in 200..299 || connection.contentLength > 4 * 1024 * 1024) return null
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > 4 * 1024 * 1024) return null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            // Example: 3000x2000 needs 3000 > 1280, then 1500 > 1280, so sample 4 gives about
            // 750x500.
            while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1280) options.inSampleSize *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (error: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }
}
