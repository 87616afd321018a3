/*
 * Logs in through the runtime API. On success it sets the session as current, resets the catalog
 * client, starts billing and returns the wrapped session. An ApiException becomes a LoginException
 * carrying the API's message, or a default message when there is none.
 */
package com.zennoza.player.painel;

import com.zennoza.player.ApiException;

import kotlin.jvm.internal.Intrinsics;

public final class GatewayClient {
    public final AppSession login(String username, String password) {
        try {
            Intrinsics.checkNotNullParameter(username, "username");
            Intrinsics.checkNotNullParameter(password, "password");
            try {
                // Makes the catch below legal: the API call throws ApiException without declaring it.
                if (false) {
                    throw (ApiException) null;
                }
                // If this call throws, none of the later steps run, so the current session,
                // catalog client and billing stay as they were.
                com.zennoza.player.AppSession login = P2Runtime.INSTANCE.getApi().login(username, password);
                P2Runtime.INSTANCE.setCurrent(login);
                CatalogApiClient.Companion.reset();
                P2Runtime.INSTANCE.startBillingSession(login);
                return P2Runtime.INSTANCE.wrap(login);
            } catch (ApiException exception) {
                Integer code;
                // The second argument is "ACCOUNT_EXPIRED" only for provider business code 303,
                // and empty for every other failure.
                throw new LoginException(exception.getMessage() != null ? exception.getMessage() : "Nao foi possivel entrar.", exception.getProviderBusinessCode() && (code = exception.getCode()) != null && code.intValue() == 303 ? "ACCOUNT_EXPIRED" : "");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
