/*
 * Holds the process-wide active account session and coordinates two kinds of refresh against it.
 * Setting `current` bumps counters that invalidate in-flight work. Billing sessions are fetched
 * once per generation through a shared FutureTask that any caller may run, and the result is
 * merged into the active session only if the generation and account still match. Content refreshes
 * log in again when a provider token is rejected, throttled per token and selection for one
 * minute, under their own lock that takes billingLock inside it. Sessions that are accepted are
 * saved to SecureSessionStore when the remember preference is enabled.
 */
package com.zennoza.player.painel

import android.content.Context
import com.zennoza.player.ApiException
import com.zennoza.player.AppSession
import com.zennoza.player.BinstreamApiClient
import com.zennoza.player.SecureSessionStore
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

object P2Runtime {
    /**
     * Pairs the fetch with the accountGeneration it was created under, so its result can be reused
     * or applied only while that generation is still current.
     */
    data class BillingAttempt(val generation: Long, val task: FutureTask<AppSession>)
    /**
     * Guards writes to activeSession, plus accountGeneration, selectionEpoch, billingAttempt and
     * the billing test loader.
     */
    private val billingLock = Any()
    private var billingAttempt: BillingAttempt? = null
    private var billingSessionLoaderForTests: ((AppSession) -> AppSession)? = null
    /**
     * Incremented on every selection change, gateway-token reset or loader swap.
     */
    private var accountGeneration = 0L
    lateinit var context: Context
    /**
     * Backed by ConcurrentHashMap, so several threads can add and read without extra locking.
     */
    val unlocked: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    fun accountKey(username: String): String {
        // Trimming and lowercasing before hashing makes " User1" and "user1" yield the same
        // 64-character hex key.
        val digest = MessageDigest.getInstance("SHA-256").digest(username.trim().lowercase().toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
    /**
     * Expiry is now plus 12*60*60*1000 = 43,200,000 ms, that is twelve hours.
     */
    fun wrap(session: AppSession) = com.zennoza.player.painel.AppSession(accountKey(session.username), session.username, System.currentTimeMillis() + 12 * 60 * 60 * 1000)
    /**
     * Volatile because requireSession and the `current` getter read it without holding
     * billingLock.
     */
    @Volatile private var activeSession: AppSession? = null
    /**
     * Unlike accountGeneration, this moves only when a different session is selected, letting
     * callers detect an account switch between steps.
     */
    private var selectionEpoch = 0L
    val api: BinstreamApiClient
        get() = BinstreamApiClient(context, service = activeSession?.service)
    var current: AppSession?
        get() = activeSession
        set(value) {
            synchronized(billingLock) {
                // Identity comparison: setting the same instance again keeps the counters and the
                // pending attempt, but an equal copy counts as a change.
                if (activeSession === value) return
                accountGeneration += 1
                selectionEpoch += 1
                activeSession = value
                // A task already running still finishes, but completeBillingAttempt rejects its
                // result because the generation moved.
                billingAttempt = null
            }
        }
    fun requireSession(key: String): AppSession {
        val session = activeSession ?: throw LoginException("Entre novamente na sua conta.", "SESSION_EXPIRED")
        // A mismatched key throws IllegalStateException, while a missing session throws
        // LoginException.
        if (key != accountKey(session.username)) throw IllegalStateException("Sessao diferente da conta ativa.")
        return session
    }
    private fun requireSessionLocked(key: String): AppSession {
        val session = activeSession ?: throw LoginException("Entre novamente na sua conta.", "SESSION_EXPIRED")
        if (key != accountKey(session.username)) throw IllegalStateException("Sessao diferente da conta ativa.")
        return session
    }
    /**
     * Returns the epoch a caller later passes to requireSelection to confirm the selection did not
     * change meanwhile.
     */
    internal fun selectionIdentity(key: String): Long {
        synchronized(billingLock) {
            requireSessionLocked(key)
            return selectionEpoch
        }
    }
    // Bumping the generation discards any pending billing attempt.
    internal fun setBillingSessionLoaderForTests(loader: ((AppSession) -> AppSession)?) {
        synchronized(billingLock) {
            accountGeneration += 1
            billingAttempt = null
            billingSessionLoaderForTests = loader
        }
    }

    fun startBillingSession(session: AppSession) {
        val attempt = synchronized(billingLock) {
            // Nothing starts if the session is no longer active or already carries a gateway
            // token.
            if (activeSession !== session || session.gatewayToken.isNotBlank()) return
            billingAttemptLocked(session)
        }
        // Runs on a daemon thread so it does not keep the process alive. Failures are only
        // reported, never rethrown.
        Thread(Runnable {
            try {
                completeBillingAttempt(attempt)
            } catch (error: Exception) {
                recordCommercialFailure("commercial_session_failed", error)
            }
        }, "p2play-account-session").apply { isDaemon = true }.start()
    }
    fun ensureBillingSession(key: String, expectedGatewayToken: String? = null): AppSession {
        val attempt = synchronized(billingLock) {
            var session = requireSessionLocked(key)
            // With a token present, the cached session is returned when no token was rejected, or
            // when the rejected one was already replaced by another caller.
            if (expectedGatewayToken == null && session.gatewayToken.isNotBlank()) return session
            if (expectedGatewayToken != null && session.gatewayToken.isNotBlank() && session.gatewayToken != expectedGatewayToken) return session

            // The caller saw this gateway token rejected, so drop it and fetch a new one.
            if (expectedGatewayToken != null && session.gatewayToken == expectedGatewayToken) {
                accountGeneration += 1
                session = session.copy(gatewayToken = "")
                activeSession = session
                billingAttempt = null
            }
            billingAttemptLocked(session)
        }
        // Runs on the caller's thread, joining any task already started by another thread.
        return completeBillingAttempt(attempt)
    }

    internal fun requireSelection(key: String, expectedEpoch: Long, expectedGatewayToken: String? = null): AppSession {
        synchronized(billingLock) {
            val session = requireSessionLocked(key)
            // Fails if another account was selected since the epoch was read, or if the gateway
            // token differs from the one the caller used.
            if (selectionEpoch != expectedEpoch || (expectedGatewayToken != null && session.gatewayToken != expectedGatewayToken)) {
                throw LoginException("A conta ativa mudou durante a consulta.", "SESSION_EXPIRED")
            }
            return session
        }
    }

    private fun billingAttemptLocked(session: AppSession): BillingAttempt {
        val existing = billingAttempt
        // Concurrent callers in the same generation share one task and therefore one network call.
        if (existing != null && existing.generation == accountGeneration) return existing
        val generation = accountGeneration
        return BillingAttempt(generation, FutureTask(ResultCallable(session, 0) as java.util.concurrent.Callable<AppSession>)).also { billingAttempt = it }
    }

    /** The billing session of [session] as ResultCallable's task loads it; its owner and tokens must match. */
    @JvmStatic
    fun validateBillingSession(session: AppSession): AppSession {
        // The loader is read when the task runs, not when it is created.
        val loader = synchronized(billingLock) { billingSessionLoaderForTests }
        val resolved = loader?.invoke(session) ?: BinstreamApiClient(context).billingSession(session)
        // A failing check surfaces from get() as an ExecutionException whose cause is
        // IllegalStateException.
        check(
            resolved.username == session.username && resolved.password == session.password &&
                resolved.user.id == session.user.id && resolved.demo == session.demo &&
                resolved.service.token == session.service.token && resolved.gatewayToken.isNotBlank()
        ) { "O servidor retornou uma sessao comercial invalida." }
        return resolved
    }

    /**
     * Clears only the attempt that failed, so a newer attempt created meanwhile survives.
     */
    private fun clearFailedAttempt(attempt: BillingAttempt) = synchronized(billingLock) { if (billingAttempt === attempt) billingAttempt = null }

    private fun completeBillingAttempt(attempt: BillingAttempt): AppSession {
        val resolved = try {
            // FutureTask.run does nothing if the task already ran or is running, so the first
            // caller computes and the others block in get().
            attempt.task.run()
            attempt.task.get()
        } catch (error: InterruptedException) {
            // Restores the interrupt flag before reporting a retryable 503.
            Thread.currentThread().interrupt()
            throw ApiException("A consulta da conta foi interrompida. Tente novamente.", 503)
        } catch (error: ExecutionException) {
            // Dropping the failed attempt lets the next call retry instead of receiving the stored
            // exception again.
            clearFailedAttempt(attempt)
            val cause = error.cause
            if (cause is Exception) throw cause
            throw RuntimeException(cause)
        }
        synchronized(billingLock) {
            val session = activeSession
            if (attempt.generation == accountGeneration && session != null) {
                // Usernames are compared through accountKey, so case or whitespace differences
                // still match. Only the gateway token is taken from the result.
                if (accountKey(session.username) == accountKey(resolved.username) &&
                    session.password == resolved.password && session.user.id == resolved.user.id && session.demo == resolved.demo
                ) {
                    val updated = session.copy(gatewayToken = resolved.gatewayToken)
                    activeSession = updated
                    if (billingAttempt === attempt) billingAttempt = null
                    persistRememberedSessionLocked(updated)
                    return updated
                }
            }
            // Reached when the generation moved or the active account no longer matches the
            // fetched one.
            throw LoginException("A conta ativa mudou durante a consulta.", "SESSION_EXPIRED")
        }
    }

    private fun persistRememberedSessionLocked(session: AppSession) {
        if (!::context.isInitialized) return
        if (context.getSharedPreferences("p2play_remember", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
            // Remembering the session is best effort.
            try {
                SecureSessionStore(context).save(session)
            } catch (error: Throwable) {
            }
        }
    }
    /**
     * Always taken before billingLock and never inside it, which fixes a single lock order.
     */
    private val contentRefreshLock = Any()
    private var contentSessionLoaderForTests: ((AppSession) -> AppSession)? = null
    private var lastContentRefreshAt = 0L
    private var lastContentRefreshToken = ""
    private var lastContentRefreshEpoch = -1L
    private var lastContentRefreshSucceeded = false
    private var lastContentRefreshBusinessCode: Int? = null

    /**
     * Also resets the throttle state so each test starts without a remembered refresh.
     */
    internal fun setContentSessionLoaderForTests(loader: ((AppSession) -> AppSession)?) {
        synchronized(contentRefreshLock) {
            contentSessionLoaderForTests = loader
            lastContentRefreshAt = 0L
            lastContentRefreshToken = ""
            lastContentRefreshEpoch = -1L
            lastContentRefreshSucceeded = false
            lastContentRefreshBusinessCode = null
        }
    }

    fun refreshContentSession(key: String, rejectedProviderToken: String): AppSession {
        synchronized(contentRefreshLock) {
            val (snapshot, epoch) = synchronized(billingLock) { requireSessionLocked(key) to selectionEpoch }
            var current = snapshot
            // Another caller already replaced the rejected token, so the current session is
            // returned without a new login.
            if (current.service.token != rejectedProviderToken) return current
            // nanoTime gives monotonic milliseconds that do not change with the wall clock.
            val now = System.nanoTime() / 1_000_000L
            // A refresh for the same token and selection within the last minute is not repeated.
            if (lastContentRefreshToken == rejectedProviderToken && lastContentRefreshEpoch == epoch && now - lastContentRefreshAt < 60_000L) {
                if (lastContentRefreshSucceeded) return current
                // Code 303 means the subscription expired, and that outcome is repeated during the
                // throttle window.
                if (lastContentRefreshBusinessCode == 303) {
                    throw ApiException("A assinatura desta conta expirou", 303, providerBusinessCode = true)
                }
                throw ApiException("Nao foi possivel atualizar o catalogo. Tente novamente em instantes.")
            }

            // Recorded before the login, so a failed attempt still counts toward the throttle.
            lastContentRefreshToken = rejectedProviderToken
            lastContentRefreshAt = now
            lastContentRefreshEpoch = epoch
            lastContentRefreshSucceeded = false
            lastContentRefreshBusinessCode = null
            val resolved = try {
                contentSessionLoaderForTests?.invoke(current) ?: api.login(current.username, current.password)
            } catch (error: Exception) {
                // Only provider business code 303 is remembered. Other failures produce the
                // generic message on repeat.
                if (error is ApiException && error.providerBusinessCode && error.code == 303) lastContentRefreshBusinessCode = 303
                throw error
            }
            // Rejects a login result that belongs to a different account.
            if (accountKey(resolved.username) != key || resolved.user.id != current.user.id || resolved.password != current.password || resolved.demo != current.demo) {
                throw IllegalStateException("A atualizacao retornou uma conta diferente.")
            }
            current = synchronized(billingLock) {
                // Throws if another account was selected while the login ran.
                check(selectionEpoch == epoch) { "A conta ativa mudou durante a consulta." }
                val active = requireSessionLocked(key)
                check(active.user.id == current.user.id && active.password == current.password) { "A conta ativa mudou durante a consulta." }
                // The gateway token obtained by billing is kept. If the provider token was already
                // replaced elsewhere, the active session stays as it is.
                if (active.service.token == rejectedProviderToken) {
                    val updated = resolved.copy(gatewayToken = active.gatewayToken)
                    activeSession = updated
                    persistRememberedSessionLocked(updated)
                    updated
                } else active
            }
            // Success is recorded only after the merge has passed every check.
            lastContentRefreshSucceeded = true
            return current
        }
    }
}
