/*
 * Exception carrying a trial failure code, with an optional retry delay in seconds.
 */
package com.zennoza.player.painel

import com.zennoza.player.painel.AutomaticTrialApiClientKt.trialErrorMessage

class AutomaticTrialException(
    val code: String,
    val retryAfterSeconds: Int? = null
) : Exception(trialErrorMessage(code))
