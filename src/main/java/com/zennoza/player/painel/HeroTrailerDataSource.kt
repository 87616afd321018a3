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
import n2.c0_2
import n2.d_2
import n2.j0_2
import n2.k0_2
import r2.i_2
import v.c_2
import v.k_2

internal class HeroTrailerDataSource(
    private val trailer: HeroTrailerRef,
    private val kind: String,
    private val budget: HeroTrailerByteBudget
) : c_2(true) {
    private val client = heroTrailerHttpClient()
    private var call: d_2? = null
    private var response: j0_2? = null
    private var stream: InputStream? = null
    private var opened = false
    private var remaining = 0L

    override fun open(dataSpec: k_2): Long {
        // Only a plain GET (method 1) of the trailer URL within the 8 MiB limit is accepted
        val valid = safeHeroTrailer(trailer, kind) != null &&
            dataSpec.a.toString() == trailer.url &&
            dataSpec.c == 1 &&
            dataSpec.d == null &&
            dataSpec.f in 0L until 8388608L &&
            (dataSpec.g == -1L || dataSpec.g in 1L..8388608L)
        if (!valid) {
            throw HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_INVALID_REQUEST)
        }
        // Transfer listeners are told of initialization only after validation, so a rejected
        // request reports nothing to them.
        transferInitializing(dataSpec)
        return try {
            val request = c0_2().apply {
                d(trailer.url)
                c("GET", null)
                b("Accept", "video/mp4")
                b("Accept-Encoding", "identity")
                b("Cache-Control", "no-store")
                b("User-Agent", "P2Play-Hero/1")
                // A Range header is sent only for a nonzero start offset, asking for everything
                // from that byte to the end.
                if (dataSpec.f > 0L) b("Range", "bytes=${dataSpec.f}-")
            }.a()
            val currentCall = client.a(request)
            call = currentCall
            val currentResponse = currentCall.d()
            response = currentResponse
            val validation = heroTrailerResponseCheck(
                currentResponse.e,
                dataSpec.f,
                j0_2.p(currentResponse, "Content-Type"),
                j0_2.p(currentResponse, "Content-Length"),
                j0_2.p(currentResponse, "Content-Range")
            )
            // A null length means the response was rejected; its reason is used, or invalid
            // request if it gave none.
            val allowed = validation.length ?: throw HeroTrailerTransportException(validation.reason ?: HeroTrailerReason.TRANSPORT_INVALID_REQUEST)
            // With g at -1 the full validated length is served, otherwise the smaller value; e.g.
            // 5000 validated and g 2000 leave 2000.
            remaining = if (dataSpec.g == -1L) allowed else minOf(allowed, dataSpec.g)
            stream = (currentResponse.h as k0_2?)?.d?.o() ?: throw HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_EMPTY_BODY)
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
        (call as i_2?)?.c()
        call = null
        response?.close()
        response = null
        remaining = 0L
        client.c.v()
        // transferEnded fires only for a source that reached transferStarted, and resetting the
        // flag keeps repeated closes silent.
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
