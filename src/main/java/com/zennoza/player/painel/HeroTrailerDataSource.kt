/*
 * Streams one trailer over HTTP as a byte source, reading only as many bytes as the validated
 * response and the given byte budget allow. open checks the request against the trailer, sends a
 * GET, validates the response headers and sets the byte count. read then pulls from the body, and
 * close releases everything. open must succeed before read returns data. Any failure inside open
 * closes the source and surfaces as a HeroTrailerTransportException with a reason.
 */
package com.zennoza.player.painel

import android.net.Uri
import java.io.IOException
import java.io.InputStream
import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.zennoza.player.painel.HeroTrailerDataSourceKt.heroTrailerHttpClient
import com.zennoza.player.painel.HeroTrailerDataSourceKt.heroTrailerResponseCheck

internal class HeroTrailerDataSource(
    private val trailer: HeroTrailerRef,
    private val kind: String,
    private val budget: HeroTrailerByteBudget
) : BaseDataSource(true) {
    private val client = heroTrailerHttpClient()
    private var call: Call? = null
    private var response: Response? = null
    private var stream: InputStream? = null
    private var opened = false
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        // Only a plain GET (method 1) of the trailer URL within the 8 MiB limit is accepted
        val valid = safeHeroTrailer(trailer, kind) != null &&
            dataSpec.uri.toString() == trailer.url &&
            dataSpec.httpMethod == 1 &&
            dataSpec.httpBody == null &&
            dataSpec.position in 0L until 8388608L &&
            (dataSpec.length == -1L || dataSpec.length in 1L..8388608L)
        if (!valid) {
            throw HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_INVALID_REQUEST)
        }
        // Transfer listeners are told of initialization only after validation, so a rejected
        // request reports nothing to them.
        transferInitializing(dataSpec)
        return try {
            val request = Request.Builder().apply {
                url(trailer.url)
                method("GET", null)
                header("Accept", "video/mp4")
                header("Accept-Encoding", "identity")
                header("Cache-Control", "no-store")
                header("User-Agent", "P2Play-Hero/1")
                // A Range header is sent only for a nonzero start offset, asking for everything
                // from that byte to the end.
                if (dataSpec.position > 0L) header("Range", "bytes=${dataSpec.position}-")
            }.build()
            val currentCall = client.newCall(request)
            call = currentCall
            val currentResponse = currentCall.execute()
            response = currentResponse
            val validation = heroTrailerResponseCheck(
                currentResponse.code,
                dataSpec.position,
                currentResponse.header("Content-Type"),
                currentResponse.header("Content-Length"),
                currentResponse.header("Content-Range")
            )
            // A null length means the response was rejected; its reason is used, or invalid
            // request if it gave none.
            val allowed = validation.length ?: throw HeroTrailerTransportException(validation.reason ?: HeroTrailerReason.TRANSPORT_INVALID_REQUEST)
            // With length at -1 the full validated length is served, otherwise the smaller value; e.g.
            // 5000 validated and length 2000 leave 2000.
            remaining = if (dataSpec.length == -1L) allowed else minOf(allowed, dataSpec.length)
            stream = currentResponse.body?.byteStream() ?: throw HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_EMPTY_BODY)
            opened = true
            transferStarted(dataSpec)
            remaining
        } catch (error: Exception) {
            try {
                close()
            } catch (_: Throwable) {
            }
            throw when (error) {
                is HeroTrailerTransportException -> error
                is IOException -> HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_NETWORK_IO, error)
                else -> HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_INVALID_REQUEST, error)
            }
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0L) return -1
        val currentStream = stream ?: throw HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_CLOSED)
        // Each read is capped by the caller's length, the bytes left and the budget; e.g. 4096,
        // 1000 and 500 request 500.
        val requested = minOf(length.toLong(), minOf(remaining, budget.remaining())).toInt()
        val bytes = try {
            currentStream.read(buffer, offset, requested)
        } catch (error: HeroTrailerTransportException) {
            throw error
        } catch (error: IOException) {
            throw HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_NETWORK_IO, error)
        }
        // The body ending while bytes remain means it was shorter than the validated length.
        if (bytes == -1) throw HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_CONTENT_LENGTH)
        budget.consume(bytes)
        remaining -= bytes
        bytesTransferred(bytes)
        return bytes
    }

    override fun getUri(): Uri? = if (opened) Uri.parse(trailer.url) else null

    override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()

    override fun close() {
        try {
            stream?.close()
        } catch (_: Throwable) {
        }
        stream = null
        call?.cancel()
        call = null
        response?.close()
        response = null
        remaining = 0L
        client.connectionPool.evictAll()
        // transferEnded fires only for a source that reached transferStarted, and resetting the
        // flag keeps repeated closes silent.
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
