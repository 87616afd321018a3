/*
 * Builds the HTTP client for hero trailer downloads and checks each response's status and headers
 * against the requested byte offset before the body is used. heroTrailerResponseCheck runs its
 * checks in a fixed order and returns either the declared length or the first HeroTrailerReason
 * that failed. heroTrailerResponseLength keeps only that length. heroTrailerTransportReason later
 * recovers such a reason from a thrown error by walking its cause chain.
 */
package com.zennoza.player.painel;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import kotlin.text.StringsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.OkHttpClient;
import kotlin.ranges.LongRange;
import okhttp3.Authenticator;
import okhttp3.CookieJar;

public final class HeroTrailerDataSourceKt {
    // Dedicated client for trailer downloads with short timeouts.
    public static final OkHttpClient heroTrailerHttpClient() {
        // A new client is built on every call, so a caller that wants one shared instance must
        // keep the returned value.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.followRedirects(false);
        httpClientBuilder.followSslRedirects(false);
        httpClientBuilder.retryOnConnectionFailure(false);
        httpClientBuilder.authenticator(Authenticator.NONE);
        httpClientBuilder.cache(null);
        httpClientBuilder.cookieJar(CookieJar.NO_COOKIES);
        TimeUnit timeUnit = TimeUnit.SECONDS;
        httpClientBuilder.connectTimeout(4L, timeUnit);
        httpClientBuilder.writeTimeout(4L, timeUnit);
        httpClientBuilder.callTimeout(20L, timeUnit);
        return httpClientBuilder.build();
    }

    /**
     * Checks stop at the first failure, in this order: offset, status, the 206 requirement for
     * resumed requests, media type, length, then Content-Range for 206 only. A result holds either
     * a length with a null reason (accepted) or a null length with a reason (rejected).
     */
    public static final HeroTrailerResponseCheck heroTrailerResponseCheck(int statusCode, long offset, String contentType, String contentLength, String contentRange) {
        // Offsets outside 0 to 8388607 are rejected before any header is read, so a request
        // starting at or past 8388608 bytes never passes.
        if (!(0 <= offset && offset < 8388608L)) {
            return new HeroTrailerResponseCheck((Long) null, HeroTrailerReason.TRANSPORT_INVALID_REQUEST);
        }
        if (!SetsKt.setOf(new Integer[]{200, 206}).contains(Integer.valueOf(statusCode))) {
            return new HeroTrailerResponseCheck((Long) null, HeroTrailerReason.TRANSPORT_HTTP_STATUS);
        }
        String normalizedType = null;
        // A request with an offset above 0 must get 206, because a 200 body starts at byte 0 and
        // would not line up with the offset.
        if (offset > 0 && statusCode != 206) {
            return new HeroTrailerResponseCheck((Long) null, HeroTrailerReason.TRANSPORT_CONTENT_RANGE);
        }
        // A missing Content-Type leaves normalizedType null, which fails the video/mp4 comparison
        // below with TRANSPORT_CONTENT_TYPE.
        String mediaType = contentType != null ? StringsKt.trim(StringsKt.substringBefore(contentType, ';', contentType)).toString() : null;
        if (mediaType != null) {
            Locale locale = Locale.ROOT;
            // Locale.ROOT keeps the lowercasing the same whatever the device language is.
            normalizedType = mediaType.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(normalizedType, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        }
        if (!Intrinsics.areEqual(normalizedType, "video/mp4")) {
            return new HeroTrailerResponseCheck((Long) null, HeroTrailerReason.TRANSPORT_CONTENT_TYPE);
        }
        Long parsedLength = contentLength != null ? StringsKt.toLongOrNull(contentLength) : null;
        // Only values from 1 to 8388608 are kept, so zero, negative, oversized or null results
        // from StringsKt.toLongOrNull all end as TRANSPORT_CONTENT_LENGTH.
        Long length = parsedLength != null && 1L <= parsedLength.longValue() && parsedLength.longValue() < 8388609L ? parsedLength : null;
        if (length == null) {
            return new HeroTrailerResponseCheck((Long) null, HeroTrailerReason.TRANSPORT_CONTENT_LENGTH);
        }
        long declaredLength = length.longValue();
        if (statusCode == 206) {
            // A missing header is matched as an empty string, which never matches the pattern and
            // so gives TRANSPORT_CONTENT_RANGE.
            Matcher matcher = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(contentRange == null ? "" : contentRange);
            Intrinsics.checkNotNullExpressionValue(matcher, "nativePattern.matcher(input)");
            MatchResult matchEntire = !matcher.matches() ? null : new Regex(matcher.pattern()).matchEntire(contentRange == null ? "" : contentRange);
            if (matchEntire == null) {
                return new HeroTrailerResponseCheck((Long) null, HeroTrailerReason.TRANSPORT_CONTENT_RANGE);
            }
            Long rangeStart = StringsKt.toLongOrNull((String) matchEntire.getGroupValues().get(1));
            Long rangeEnd = StringsKt.toLongOrNull((String) matchEntire.getGroupValues().get(2));
            Long rangeTotal = StringsKt.toLongOrNull((String) matchEntire.getGroupValues().get(3));
            // The Content-Range must match the requested offset and the declared length.
            if (rangeStart == null || rangeStart.longValue() != offset || rangeTotal == null || !new LongRange(1L, 8388608L).contains(rangeTotal) || rangeEnd == null || rangeEnd.longValue() != (offset + declaredLength) - 1 || rangeEnd.longValue() >= rangeTotal.longValue()) {
                return new HeroTrailerResponseCheck((Long) null, HeroTrailerReason.TRANSPORT_CONTENT_RANGE);
            }
        }
        return new HeroTrailerResponseCheck(Long.valueOf(declaredLength), (HeroTrailerReason) null);
    }

    public static final Long heroTrailerResponseLength(int statusCode, long offset, String contentType, String contentLength, String contentRange) {
        // Every rejected path in the check carries a null length, so callers get null whenever any
        // check fails.
        return heroTrailerResponseCheck(statusCode, offset, contentType, contentLength, contentRange).getLength();
    }

    /**
     * Follows getCause for at most 8 levels and returns the reason of the first
     * HeroTrailerTransportException. A chain that ends, is deeper than 8 levels or loops back on
     * itself yields null.
     */
    public static final HeroTrailerReason heroTrailerTransportReason(Throwable throwable) {
        Throwable current = throwable;
        for (int depth = 0; depth < 8; depth++) {
            if (current == null) {
                return null;
            }
            if (current instanceof HeroTrailerTransportException) {
                return ((HeroTrailerTransportException) current).getReason();
            }
            current = current.getCause();
        }
        return null;
    }
}
