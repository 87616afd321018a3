/*
 * Sends the upload under the account key from P2Runtime.accountKey for the username. The returned
 * id is wrapped in a receipt with an empty creation time.
 */
package com.zennoza.player.painel

import android.content.Context

/**
 * Envia o diagnóstico pelo SupportUploadClient com a conta da sessão.
 */
internal class DiagnosticsApiClient {
  fun submit(context: Context, session: AppSession, profile: AppProfile): DiagnosticReceipt {
    val id = SupportUploadClient().sendAutomatic(
      context,
      session.username,
      P2Runtime.accountKey(session.username),
      false
    )
    return DiagnosticReceipt(id, "")
  }

  fun submitWithoutLogin(context: Context): DiagnosticReceipt {
    // Always throws, so sending needs a logged-in session.
    throw DiagnosticsException("Entre na sua conta para identificar e enviar o diagnostico deste aparelho.")
  }
}
