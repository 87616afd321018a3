/*
 * Remembers the credentials of a trial created in this session, so that a later login failure with
 * exactly those credentials gets a recovery message instead of a plain error. created stores the
 * pair, failure and isCreatedTrialAttempt compare against it, and confirmed or clear forget it.
 */
package com.zennoza.player.painel;

import v1.l_2;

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
        l_2.q(username, "username");
        l_2.q(password, "password");
        this.createdUsername = username;
        this.createdPassword = password;
    }

    /**
     * Returns null for any other credentials, which leaves the caller's usual error in place. The
     * connection and VPN hint is added only when the failure's cause chain holds an IOException or
     * TimeoutException.
     */
    public final AutomaticTrialLoginFailurePresentation failure(String username, String password, Throwable failure) {
        l_2.q(username, "username");
        l_2.q(password, "password");
        l_2.q(failure, "failure");
        if (!isCreatedTrialAttempt(username, password)) {
            return null;
        }
        return new AutomaticTrialLoginFailurePresentation("Teste criado com sucesso, mas o acesso ainda nao foi confirmado. Os dados ficaram preenchidos. Selecione \"Tentar entrar novamente\"." + (AutomaticTrialLoginRecoveryKt.automaticTrialLoginTransportFailure(failure) ? " Verifique a conexao. Se estiver usando VPN, desative-a temporariamente e tente de novo." : ""), null, 2, null);
    }

    public final boolean isCreatedTrialAttempt(String username, String password) {
        l_2.q(username, "username");
        l_2.q(password, "password");
        return l_2.d(username, this.createdUsername) && l_2.d(password, this.createdPassword) && (m2.n_2.l1(username) ^ true) && (m2.n_2.l1(password) ^ true);
    }
}
