/*
 * Static helpers that build MediaCodec encryption patterns and read the first entry of a
 * LocaleList.
 */
package com.zennoza.player.painel;

import android.media.MediaCodec;
import android.os.LocaleList;

import java.util.Locale;

public abstract class CryptoInfoHelper {
    public static MediaCodec.CryptoInfo.Pattern defaultCryptoPattern() { return new MediaCodec.CryptoInfo.Pattern(0, 0); }
    /**
     * Argument order is blocks to encrypt, then blocks to skip, as the Pattern constructor takes
     * them.
     */
    public static MediaCodec.CryptoInfo.Pattern createCryptoPattern(int blocks, int skip) { return new MediaCodec.CryptoInfo.Pattern(blocks, skip); }
    public static Locale primaryLocale(LocaleList list) { return list.get(0); }
    public static void noOp() {
    }
}
