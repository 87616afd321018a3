/*
 * Remembers the credentials of a trial created in this session, so that a later login failure with
 * exactly those credentials gets a recovery message instead of a plain error. created stores the
 * pair, failure and isCreatedTrialAttempt compare against it, and confirmed or clear forget it.
 */
package com.zennoza.player.painel;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AutomaticTrialLoginRecovery {
    private String createdPassword;
    private String createdUsername;

    public final void clear() {
        this.createdUsername = null;
        this.createdPassword = null;
    }

    public final void confirmed() {
        clear();
    }

    public final void created(String username, String password) {
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        this.createdUsername = username;
        this.createdPassword = password;
    }

    /**
     * Returns null for any other credentials, which leaves the caller's usual error in place. The
     * connection and VPN hint is added only when the failure's cause chain holds an IOException or
     * TimeoutException.
     */
    public final AutomaticTrialLoginFailurePresentation failure(String username, String password, Throwable failure) {
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(failure, "failure");
        if (!isCreatedTrialAttempt(username, password)) {
            return null;
        }
        return new AutomaticTrialLoginFailurePresentation("Teste criado com sucesso, mas o acesso ainda nao foi confirmado. Os dados ficaram preenchidos. Selecione \"Tentar entrar novamente\"." + (AutomaticTrialLoginRecoveryKt.automaticTrialLoginTransportFailure(failure) ? " Verifique a conexao. Se estiver usando VPN, desative-a temporariamente e tente de novo." : ""), "Tentar entrar novamente");
    }

    public final boolean isCreatedTrialAttempt(String username, String password) {
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        return Intrinsics.areEqual(username, this.createdUsername) && Intrinsics.areEqual(password, this.createdPassword) && (StringsKt.isBlank(username) ^ true) && (StringsKt.isBlank(password) ^ true);
    }
}
