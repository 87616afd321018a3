package com.zennoza.player.painel

/**
 * Result of a diagnostic submission: report id and creation time.
 */
internal data class DiagnosticReceipt(
  val reportId: String,
  val createdAt: String
)
