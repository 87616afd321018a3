/*
 * An error counts as a confirmed account expiration only when it is an ApiException flagged as a
 * provider business code and its code is 303; a null code returns false.
 */
package com.zennoza.player.painel;

import com.zennoza.player.ApiException;

public final class PlaybackAccountAccessPolicyKt {
    public static final boolean isConfirmedAccountExpiration(Throwable error) {
        if (!(error instanceof ApiException) || !((ApiException) error).getProviderBusinessCode()) {
            return false;
        }
        Integer code = ((ApiException) error).getCode();
        return code != null && code.intValue() == 303;
    }
}
