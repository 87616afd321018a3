/*
 * Loads country flag images from the app's assets, keeps up to 64 decoded bitmaps in one shared
 * cache keyed by region code, and wraps the bitmap in a drawable with the requested bounds.
 */
package com.zennoza.player.painel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.io.InputStream;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;

public final class CountryFlagAssets {
    public static final CountryFlagAssets INSTANCE = new CountryFlagAssets();
    /**
     * LruCache with the default entry size counts entries, so it holds at most 64 flags and evicts
     * the least recently used one.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(64);

    private CountryFlagAssets() {
    }

    public final Drawable drawable(Context context, PhoneCountry country, int width, int height) {
        Bitmap flag;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(country, "country");
        LruCache<String, Bitmap> lruCache = cache;
        // Lookup, decoding and insertion all happen under the cache lock, so concurrent requests
        // for the same region decode its image only once; the asset is read while the lock is
        // held.
        synchronized (lruCache) {
            flag = lruCache.get(country.getRegionCode());
            if (flag == null) {
                Object result;
                try {
                    InputStream input = context.getAssets().open(country.getFlagAssetPath());
                    try {
                        result = BitmapFactory.decodeStream(input);
                    } catch (Throwable decodeError) {
                        CloseableKt.closeFinally(input, decodeError);
                        throw decodeError;
                    }
                    CloseableKt.closeFinally(input, null);
                } catch (Throwable error) {
                    result = ResultKt.createFailure(error);
                }
                flag = (Bitmap) (result instanceof Result.Failure ? null : result);
                if (flag != null) {
                    lruCache.put(country.getRegionCode(), flag);
                }
            }
        }
        if (flag == null) {
            return null;
        }
        // Each call builds a new drawable with its own bounds, while the cached bitmap itself is
        // shared.
        Drawable drawable = new BitmapDrawable(context.getResources(), flag);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
