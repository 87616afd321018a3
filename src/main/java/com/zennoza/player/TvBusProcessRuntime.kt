/*
 * Runs one process-wide playback session on a vendor P2P core that is loaded by reflection. open,
 * prewarm, release and detachAccount turn calls into plan objects, and a single-thread executor
 * carries out each plan's side effects. State changes happen under lock, nested inside
 * scheduleLock, and the matching effect is queued before scheduleLock is released, so effects run
 * in the order of their transitions. A generation counter, bumped on account boundaries and when
 * the core breaks, lets later steps and native callbacks drop stale work. TvBusLifecycleOwnership
 * decides which owner may start the service or the stream.
 */
package com.zennoza.player

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.zennoza.player.painel.DiagnosticLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import com.zennoza.player.TvBusPreparedPolicyKt.deliverTvBusPrepared
import com.zennoza.player.TvBusInitPolicyKt.inspectTvBusInit
import com.zennoza.player.TvBusPreparedPolicyKt.inspectTvBusPrepared
import com.zennoza.player.TvBusInitPolicyKt.isTerminalNativeFailure
import com.zennoza.player.TvBusListenerCallbackKt.tvBusNeedsStartInvocationAcknowledgement
import com.zennoza.player.TvBusInitPolicyKt.tvBusStartMatchesAddress

internal object TvBusProcessRuntime {
    /**
     * Result of an account boundary: the stop to run on the effect thread, and whether the process
     * must restart before channels can open again.
     */
    data class AccountBoundaryPlan(
        val stop: StopPlan,
        val processRestartRequired: Boolean
    )

    /**
     * Snapshot taken under both locks when the core reports initialization; phaseBeforeCallback is
     * the ownership phase read before initialized() may change it, and it decides whether a
     * non-terminal failure is still shown as a status.
     */
    data class InitOutcome(
        val request: ActiveRequest?,
        val start: StartPlan?,
        val phaseBeforeCallback: TvBusRuntimePhase,
        val deferredConfiguration: DeferredConfiguration?
    )

    /**
     * STALE drops the plan, DEFERRED parks it in deferredConfiguration until the core reports
     * READY, and CONFIGURE pushes credentials now; only CONFIGURE lets setup or warmup continue.
     */
    enum class ConfigurationAction {
        STALE,
        DEFERRED,
        CONFIGURE
    }

    /**
     * Native DNS selection for one generation and account; diagnostic stays null until
     * configureNativeDns applies the selection, and it is written under lock because
     * nativeDnsDiagnostic and executeStart read it from other threads.
     */
    data class NativeDnsPreparation(
        val generation: Long,
        val accountIdentity: String,
        val selection: TvBusNativeDnsSelection,
        var diagnostic: TvBusNativeDnsDiagnostic? = null
    )

    /**
     * Everything executeSetup needs, captured under lock in open; previous is the request this one
     * replaced, so its probe can be finished, and broken carries the ownership claim's verdict
     * that the runtime can no longer start.
     */
    data class SetupPlan(
        val generation: Long,
        val accountIdentity: String,
        val request: ActiveRequest,
        val context: Context,
        val session: AppSession,
        val previous: ActiveRequest?,
        val broken: Boolean
    )

    /**
     * Request made by one open() call. Its atomic flags are read outside the locks by callbacks
     * and effects: released stops further callbacks, configured gates start planning, startIssued
     * lets only one StartPlan exist, and failureIssued limits onError to one call.
     */
    class ActiveRequest(
        val generation: Long,
        val ownerId: Long,
        val address: String,
        val callback: P2pPlaybackCallback,
        requiresStartAck: Boolean
    ) {
        val released = AtomicBoolean(false)
        val configured = AtomicBoolean(false)
        val startIssued = AtomicBoolean(false)
        /**
         * Built with the claim's requiresStartAck; it buffers or drops prepared events until the
         * start is acknowledged, and it decides whether a native stop is attributed to this
         * request.
         */
        val preparedGate = TvBusPreparedCallbackGate(requiresStartAck)
        val preparedBeforeAckReported = AtomicBoolean(false)
        val failureIssued = AtomicBoolean(false)
        val historyInfoGate = TvBusHistoryInfoGate()
        val infoProbe: TvBusInfoProbe? = null
        val preparedProbeSamples = AtomicInteger()

        /**
         * Returns at once when there is no probe; otherwise it logs the finished probe data with
         * the reason, such as superseded or released.
         */
        fun finishProbe(reason: String) {
            val finished = infoProbe?.finish() ?: return
            recordTvBusProbe(
                "tvbus_probe_finished",
                finished.put("reason", reason)
            )
        }
    }

    /**
     * Permission to call start on core for request; only claimStartPlanLocked creates one, after
     * flipping the request's startIssued flag.
     */
    data class StartPlan(
        val generation: Long,
        val request: ActiveRequest,
        val core: Any
    )

    /**
     * Like SetupPlan but with no request: warmup only loads, configures and starts the service for
     * an account, so that a later open can reuse it.
     */
    data class WarmupPlan(
        val generation: Long,
        val accountIdentity: String,
        val context: Context,
        val session: AppSession,
        val broken: Boolean
    )

    /**
     * Effect of ending a request: its probe is finished, and stop is called on core only when
     * stopStream is true. core is read when the plan is built, so a later change to the field does
     * not change the target.
     */
    data class StopPlan(
        val core: Any?,
        val request: ActiveRequest?,
        val reason: String,
        val stopStream: Boolean
    )

    /**
     * Setup or warmup work parked while ownership forbids reconfiguring the core; kind is the key
     * the slot stores it under, and handleInitialized replays it after a READY init.
     */
    sealed interface DeferredConfiguration {
        val kind: TvBusDeferredConfigurationKind

        data class Setup(val plan: SetupPlan) : DeferredConfiguration {
            override val kind = TvBusDeferredConfigurationKind.SETUP
        }

        data class Warmup(val plan: WarmupPlan) : DeferredConfiguration {
            override val kind = TvBusDeferredConfigurationKind.WARMUP
        }
    }

    // Serializes phase transitions with the scheduling of their observable side effects.
    private val scheduleLock = Any()
    /**
     * Guards every mutable field below and the ownership object; when both locks are held,
     * scheduleLock is always taken first.
     */
    private val lock = Any()
    /**
     * Lifecycle state machine for owners, start acknowledgement, service start tickets and the
     * BROKEN phase; it is only touched under lock.
     */
    private val ownership = TvBusLifecycleOwnership()
    /**
     * Single worker thread with an unbounded FIFO queue, so dispatched effects run one at a time
     * in submission order; the thread exits after 30 idle seconds and is created again for the
     * next task.
     */
    private val effects = ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    ).apply { allowCoreThreadTimeOut(true) }
    /**
     * Epoch for the loaded core and listener. Plans, leases and listener callbacks carry the value
     * they were made under, and any mismatch turns them into no-ops. accountBoundaryLocked
     * increments it when initialization is not preserved, and markBroken increments it.
     */
    private var generation = 1L
    private var core: Any? = null
    private var listener: Any? = null
    private var accountIdentity: String? = null
    /**
     * Account whose credentials were last pushed into core; it differs from accountIdentity while
     * a reconfiguration is pending or deferred.
     */
    private var configuredAccountIdentity: String? = null
    private var current: ActiveRequest? = null
    private var nativeDnsPreparation: NativeDnsPreparation? = null
    /**
     * Sticky flag: once it is set, open refuses, prewarm returns true and configuration is treated
     * as stale; nothing in this object clears it.
     */
    private var processRestartRequiredInProcess = false
    private val deferredConfiguration = TvBusDeferredConfigurationSlot<DeferredConfiguration>()
    /**
     * Main-looper handler created on first use, used only for the service start watchdog.
     */
    private val watchdogHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Returns a lease of generation and ownerId that the caller later passes to release or fail. A
     * restart requirement refuses at once. An account change first queues the stop of the old
     * request and may then refuse. Otherwise the previous request is marked released, a new owner
     * is claimed and setup is queued. Every refusal goes through callback.onError and returns
     * NO_LEASE as the owner id.
     */
    fun open(
        context: Context,
        address: String,
        session: AppSession,
        callback: P2pPlaybackCallback
    ): TvBusRuntimeLease {
        val appContext = context.applicationContext
        val nextAccount = tvBusAccountIdentity(session)

        synchronized(scheduleLock) {
            if (synchronized(lock) { processRestartRequiredInProcess }) {
                callback.onError("O TVBus precisa de uma reinicializacao segura antes de abrir canais.")
                return TvBusRuntimeLease(generation, NO_LEASE)
            }

            val boundary = synchronized(lock) {
                val previous = accountIdentity
                if (previous != null && previous != nextAccount) accountBoundaryLocked("account_changed") else null
            }
            // The stop is queued even when open then refuses, so the old stream is ended either
            // way.
            boundary?.let { dispatch { executeStop(it.stop) } }
            if (boundary?.processRestartRequired == true) {
                callback.onError("A conta mudou. Reinicie o aplicativo para abrir canais com seguranca.")
                return TvBusRuntimeLease(generation, NO_LEASE)
            }

            val setup = synchronized(lock) {
                accountIdentity = nextAccount
                val previous = current
                // Marking the replaced request released silences its callbacks immediately;
                // executeSetup finishes its probe later.
                previous?.released?.set(true)
                current = null
                val claim = ownership.claim()
                val request = ActiveRequest(
                    generation,
                    claim.ownerId,
                    address,
                    callback,
                    claim.requiresStartAck
                )
                current = request
                SetupPlan(generation, nextAccount, request, appContext, session, previous, claim.broken)
            }
            dispatch { executeSetup(setup) }
            return TvBusRuntimeLease(setup.generation, setup.request.ownerId)
        }
    }

    /**
     * Readies core for the session's account without a request, and returns true when the process
     * must restart first. A broken claim sets the sticky restart flag and returns true. Warmup is
     * queued only when the account changed, when core, listener or the configured account are not
     * ready, or when ownership asks for the service to be started; otherwise the method returns
     * false without queuing work.
     */
    fun prewarm(context: Context, session: AppSession): Boolean {
        val appContext = context.applicationContext
        val nextAccount = tvBusAccountIdentity(session)

        synchronized(scheduleLock) {
            if (synchronized(lock) { processRestartRequiredInProcess }) return true

            val boundary = synchronized(lock) {
                val previous = accountIdentity
                if (previous != null && previous != nextAccount) {
                    accountBoundaryLocked("prewarm_account_changed")
                } else {
                    null
                }
            }
            boundary?.let { dispatch { executeStop(it.stop) } }
            if (boundary?.processRestartRequired == true) return true

            var warmup: WarmupPlan? = null
            val processRestartRequired = synchronized(lock) {
                val accountChanged = accountIdentity != nextAccount
                accountIdentity = nextAccount
                val claim = ownership.prewarm()
                if (claim.broken) {
                    processRestartRequiredInProcess = true
                    true
                } else {
                    val ready = core != null && listener != null && configuredAccountIdentity == nextAccount
                    if (accountChanged || !ready || claim.startService) {
                        warmup = WarmupPlan(generation, nextAccount, appContext, session, false)
                    }
                    false
                }
            }

            if (processRestartRequired) return true
            warmup?.let { plan -> dispatch { executeWarmup(plan) } }
            return false
        }
    }

    /**
     * Ends the current request and forgets the account; the stop is always queued, and the return
     * value says whether a restart is required.
     */
    fun detachAccount(): Boolean {
        synchronized(scheduleLock) {
            val boundary = synchronized(lock) { accountBoundaryLocked("account_detached") }
            dispatch { executeStop(boundary.stop) }
            return boundary.processRestartRequired
        }
    }

    fun fail(generation: Long, ownerId: Long) {
        failOwner(generation, ownerId, "lease_failed")
    }

    /**
     * Returns the applied DNS diagnostic only when the preparation belongs to the current
     * generation and both it and the runtime are on the session's account; the result is null
     * before configureNativeDns has run.
     */
    fun nativeDnsDiagnostic(session: AppSession): TvBusNativeDnsDiagnostic? {
        val accountIdentity = tvBusAccountIdentity(session)
        synchronized(lock) {
            return nativeDnsPreparation
                ?.takeIf {
                    it.generation == generation &&
                        it.accountIdentity == accountIdentity &&
                        this.accountIdentity == accountIdentity
                }
                ?.diagnostic
        }
    }

    /**
     * Ignores leases from an older generation and owners that ownership no longer treats as owned.
     * stopStream comes from ownership, so a release may finish the probe without stopping the core
     * stream.
     */
    fun release(generation: Long, ownerId: Long) {
        synchronized(scheduleLock) {
            val plan = synchronized(lock) {
                if (generation != this.generation) return
                val release = ownership.release(ownerId)
                if (!release.owned) return
                val request = current?.takeIf { it.ownerId == ownerId }
                request?.released?.set(true)
                current = null
                StopPlan(core, request, "released", release.stopStream)
            }
            dispatch { executeStop(plan) }
        }
    }

    internal fun executeDeferredConfiguration(configuration: DeferredConfiguration) {
        when (configuration) {
            is DeferredConfiguration.Setup -> executeSetup(configuration.plan)
            is DeferredConfiguration.Warmup -> executeWarmup(configuration.plan)
        }
    }

    /**
     * Runs on the effect thread. stage names the last step reached, so a thrown error is logged
     * with where it happened. ticket tells the catch which rollback to use: a claimed service
     * start goes through failServiceStart, and anything earlier goes through failSetup. An early
     * return without an error means the plan went stale or was deferred, and state is left as it
     * was.
     */
    internal fun executeSetup(plan: SetupPlan) {
        plan.previous?.finishProbe("superseded")
        val emptyStartupState = JSONObject().put("probeVersion", 1)
        recordTvBusProbe("tvbus_probe_started", emptyStartupState)
        // The probe events above are logged even for a stale plan; only the work below is skipped.
        if (!isCurrent(plan.generation, plan.request.ownerId)) return
        if (plan.broken) {
            reportFailure(
                plan.generation,
                plan.request,
                "O TVBus foi encerrado neste processo. Feche e abra o aplicativo para tentar novamente."
            )
            failOwner(plan.generation, plan.request.ownerId, "runtime_broken")
            return
        }

        var stage = "obtain_core"
        var ticket: TvBusServiceStartTicket? = null
        try {
            val coreInstance = obtainCore(plan.generation) ?: return
            if (!isCurrent(plan.generation, plan.request.ownerId)) return

            stage = "install_listener"
            obtainListener(coreInstance, plan.generation) ?: return
            stage = "configure_account"
            prepareNativeDns(plan.generation, plan.accountIdentity, plan.context, plan.session)
            // previous is dropped from the plan parked for deferral, so a replay does not finish
            // the old probe a second time.
            if (!configureForAccount(
                    plan.generation,
                    plan.accountIdentity,
                    coreInstance,
                    plan.session,
                    DeferredConfiguration.Setup(plan.copy(previous = null))
                )
            ) {
                return
            }
            if (!isCurrent(plan.generation, plan.request.ownerId)) return
            // configured must be set before any StartPlan can be claimed for this request, whether
            // here or from handleInitialized.
            plan.request.configured.set(true)

            stage = "claim_service"
            // A ticket means this setup must start the vendor service and wait for its init
            // callback. With no ticket the runtime is treated as ready and start is tried
            // directly; claimStartPlan returns null if the request cannot start yet.
            ticket = claimServiceStart(plan.generation, plan.request.ownerId)
            if (ticket != null) {
                plan.request.callback.onStatus("Inicializando TVBus...")
                stage = "start_android_service"
                if (startVendorService(plan.generation, ticket, plan.context)) {
                    // Only an actual startService call arms the watchdog.
                    scheduleServiceStartWatchdog(plan.generation, ticket)
                }
            } else {
                stage = "reuse_ready_runtime"
                // Runs executeStart inline on this effect thread instead of queuing it.
                claimStartPlan(plan.generation, plan.request)?.let(::executeStart)
            }
        } catch (error: Throwable) {
            recordTvBusSetupFailure(stage, error)
            reportFailure(
                plan.generation,
                plan.request,
                sdkMessage(
                    error,
                    "O SDK TVBus nao pode inicializar neste aparelho."
                )
            )
            if (ticket != null) {
                failServiceStart(plan.generation, ticket, plan.request.ownerId, "service_start_failed")
            } else {
                failSetup(plan.generation, plan.request.ownerId, "setup_failed")
            }
        }
    }

    /**
     * Same pipeline as setup but with no request to notify. Errors are swallowed and only roll
     * ownership back: failWarmServiceStart when a ticket was claimed, failWarmSetup otherwise.
     */
    internal fun executeWarmup(plan: WarmupPlan) {
        if (!isCurrentAccount(plan.generation, plan.accountIdentity) || plan.broken) return
        var ticket: TvBusServiceStartTicket? = null
        try {
            val coreInstance = obtainCore(plan.generation) ?: return
            obtainListener(coreInstance, plan.generation) ?: return
            prepareNativeDns(plan.generation, plan.accountIdentity, plan.context, plan.session)
            if (!configureForAccount(
                    plan.generation,
                    plan.accountIdentity,
                    coreInstance,
                    plan.session,
                    DeferredConfiguration.Warmup(plan)
                )
            ) {
                return
            }
            if (!isCurrentAccount(plan.generation, plan.accountIdentity)) return
            ticket = claimWarmServiceStart(plan.generation, plan.accountIdentity)
            if (ticket != null && startVendorService(plan.generation, ticket, plan.context)) {
                scheduleServiceStartWatchdog(plan.generation, ticket)
            }
        } catch (_: Throwable) {
            if (ticket != null) {
                failWarmServiceStart(plan.generation, ticket)
            } else {
                failWarmSetup(plan.generation, plan.accountIdentity)
            }
        }
    }

    /**
     * Currentness and released are checked again after each step that calls into the caller or the
     * core, because a release can happen in between. activateCallbackOwner makes this request the
     * stream owner, which currentCallbackRequest needs before start, prepared or stop callbacks
     * reach it. The DNS result falls back to not_requested when no matching preparation has a
     * diagnostic.
     */
    internal fun executeStart(plan: StartPlan) {
        if (!isCurrent(plan.generation, plan.request.ownerId) || plan.request.released.get()) return
        plan.request.callback.onStatus("Conectando a rede P2P...")
        if (!isCurrent(plan.generation, plan.request.ownerId) || plan.request.released.get()) return

        try {
            if (!activateCallbackOwner(plan.generation, plan.request.ownerId)) return
            // Starts the info gate's clock before start is invoked, so later onInfo events are
            // measured from this moment.
            plan.request.historyInfoGate.begin(SystemClock.elapsedRealtime())
            val diagnostic = synchronized(lock) {
                nativeDnsPreparation
                    ?.takeIf { it.generation == plan.generation && it.accountIdentity == accountIdentity }
                    ?.diagnostic
                    ?.result
                    ?: "not_requested"
            }
            reportSdkHistory(plan.request) { onSdkStarted(diagnostic) }
            if (!isCurrent(plan.generation, plan.request.ownerId) || plan.request.released.get()) return
            callInstance(plan.core, "start", plan.request.address)
            // When tvBusNeedsStartInvocationAcknowledgement holds for the device's ABIs, returning
            // from start counts as the acknowledgement instead of waiting for onStart; it is
            // recorded under lock only if the request is still current.
            if (tvBusNeedsStartInvocationAcknowledgement(Build.SUPPORTED_ABIS)) {
                var retained: TvBusCallbackInspection? = null
                val shouldAnnounceStatus = synchronized(lock) {
                    if (isCurrentLocked(plan.generation, plan.request.ownerId) && !plan.request.released.get()) {
                        retained = plan.request.preparedGate.acknowledgeStart()
                        true
                    } else {
                        false
                    }
                }
                if (shouldAnnounceStatus && !plan.request.released.get()) {
                    plan.request.callback.onStatus("Preparando canal ao vivo...")
                }
                retained?.let { handlePrepared(plan.request, it) }
            }
        } catch (error: Throwable) {
            recordTvBusSetupFailure("start_stream", error)
            reportFailure(plan.generation, plan.request, sdkMessage(error, "Falha ao iniciar o canal TVBus"))
            failOwner(plan.generation, plan.request.ownerId, "start_failed")
        }
    }

    /**
     * The probe is finished even when stopStream is false; errors from stop are swallowed because
     * no caller remains to report them to.
     */
    internal fun executeStop(plan: StopPlan) {
        plan.request?.finishProbe(plan.reason)
        if (!plan.stopStream) return
        try {
            plan.core?.let { callInstance(it, "stop") }
        } catch (_: Throwable) {
        }
    }

    /**
     * Pushes the session's auth URL, username, password and broker through callIfPresent, in that
     * order.
     */
    private fun configure(coreInstance: Any, session: AppSession) {
        callIfPresent(coreInstance, "setAuthUrl", session.service.authUrlSdk)
        callIfPresent(coreInstance, "setUsername", session.username)
        callIfPresent(coreInstance, "setPassword", session.password)
        callIfPresent(coreInstance, "setMKBroker", session.service.mkBroker)
    }

    /**
     * Holds scheduleLock across the setter calls, so no boundary, release or init transition can
     * interleave with a half-configured core. Returns true only if credentials were pushed and the
     * generation and account still matched afterwards, which is also when
     * configuredAccountIdentity is recorded. Example: ownership asks to defer while core holds
     * account A and the plan is for B; the plan goes into the slot, false is returned, and the
     * work runs again once the core reports READY.
     */
    private fun configureForAccount(
        generation: Long,
        accountIdentity: String,
        coreInstance: Any,
        session: AppSession,
        deferredPlan: DeferredConfiguration
    ): Boolean {
        synchronized(scheduleLock) {
            val action = synchronized(lock) {
                if (generation != this.generation ||
                    this.accountIdentity != accountIdentity ||
                    processRestartRequiredInProcess
                ) {
                    ConfigurationAction.STALE
                } else if (
                    ownership.shouldDeferAccountConfiguration() &&
                    configuredAccountIdentity != accountIdentity
                ) {
                    deferredConfiguration.offer(deferredPlan.kind, deferredPlan)
                    ConfigurationAction.DEFERRED
                } else {
                    // Configuring now supersedes any parked plan.
                    deferredConfiguration.clear()
                    ConfigurationAction.CONFIGURE
                }
            }
            if (action != ConfigurationAction.CONFIGURE) return false

            configure(coreInstance, session)
            configureNativeDns(coreInstance, generation, accountIdentity)

            return synchronized(lock) {
                if (this.generation == generation && this.accountIdentity == accountIdentity) {
                    configuredAccountIdentity = accountIdentity
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Resolves at most one selection per generation and account. The selection runs outside the
     * lock because it resolves hosts, and its currentness lambda lets it stop early. The result is
     * stored only if the generation and account still match and no restart is required; otherwise
     * it is discarded.
     */
    private fun prepareNativeDns(
        generation: Long,
        accountIdentity: String,
        context: Context,
        session: AppSession
    ) {
        if (synchronized(lock) {
                nativeDnsPreparation
                    ?.takeIf { it.generation == generation && it.accountIdentity == accountIdentity }
            } == null &&
            isCurrentAccount(generation, accountIdentity)
        ) {
            val cancellation = LoginDnsCancellation()
            val selection = selectTvBusNativeDns(
                session,
                PrepareNativeDnsSelection(cancellation, context),
                { isCurrentAccount(generation, accountIdentity) }
            )
            synchronized(lock) {
                if (this.generation == generation &&
                    this.accountIdentity == accountIdentity &&
                    !processRestartRequiredInProcess
                ) {
                    nativeDnsPreparation = NativeDnsPreparation(
                        generation = generation,
                        accountIdentity = accountIdentity,
                        selection = selection
                    )
                }
            }
        }
    }

    /**
     * Applies a stored selection at most once: diagnostic == null marks it as not yet applied, and
     * the diagnostic written afterwards blocks a second application and feeds nativeDnsDiagnostic
     * and executeStart. Only result, resolver and elapsed time are logged.
     */
    private fun configureNativeDns(coreInstance: Any, generation: Long, accountIdentity: String) {
        val selected = synchronized(lock) {
            nativeDnsPreparation?.takeIf {
                it.generation == generation &&
                    it.accountIdentity == accountIdentity &&
                    it.diagnostic == null
            }
        } ?: return
        val diagnostic = applyTvBusNativeDns(
            coreInstance,
            selected.selection
        ) { isCurrentAccount(generation, accountIdentity) }
        synchronized(lock) { selected.diagnostic = diagnostic }
        DiagnosticLog.record(
            "info",
            "tvbus_native_dns_config",
            JSONObject()
                .put("result", diagnostic.result)
                .put("resolver", diagnostic.resolver)
                .put("elapsedMs", diagnostic.elapsedMs)
        )
    }

    /**
     * Double-checked load. The cached core is returned under lock; the class lookup and the
     * reflective no-argument getInstance run outside it; the store keeps whichever instance was
     * cached first. Returns null if the generation moved. Throws ClassNotFoundException when no
     * name in TVCORE_CLASS_NAMES loads, and IllegalStateException when getInstance is missing or
     * returns null.
     */
    private fun obtainCore(generation: Long): Any? {
        synchronized(lock) {
            if (generation != this.generation) return null
            core?.let { return it }
        }

        val loaded = TVCORE_CLASS_NAMES.firstNotNullOfOrNull { name ->
            runCatching { Class.forName(name) }.getOrNull()
        } ?: throw ClassNotFoundException()

        val getInstance = loaded.methods.firstOrNull {
            it.name == "getInstance" && it.parameterTypes.isEmpty()
        }
        val instance = getInstance?.invoke(null) ?: throw IllegalStateException("TVCore.getInstance indisponivel")

        return synchronized(lock) {
            if (generation != this.generation) null else core ?: instance.also { core = it }
        }
    }

    /**
     * Same double-checked pattern as obtainCore; the generation is checked again before
     * installing, so a listener built during an older generation is not installed.
     */
    private fun obtainListener(coreInstance: Any, generation: Long): Any? {
        synchronized(lock) {
            if (generation != this.generation) return null
            listener?.let { return it }
        }

        val created = createListener(coreInstance, generation)
        synchronized(lock) { if (generation != this.generation) return null }
        installTvBusListener(coreInstance, created)

        return synchronized(lock) {
            if (generation != this.generation) null else listener ?: created.also { listener = it }
        }
    }

    /**
     * The listener interface is taken from the parameter type of the core's single-argument
     * setTVListener. The proxy forwards every method name and argument array to handleCallback
     * with the generation captured here, which lets handleCallback filter out callbacks from a
     * listener of an older generation.
     */
    private fun createListener(coreInstance: Any, generation: Long): Any {
        val setter = coreInstance.javaClass.methods.firstOrNull {
            it.name == "setTVListener" && it.parameterTypes.size == 1
        } ?: throw IllegalStateException("TVCore.setTVListener indisponivel")
        val interfaceType = setter.parameterTypes[0]
        return VendorTvBusListenerFactory.INSTANCE.create(interfaceType) { method, args ->
            handleCallback(generation, method, args)
        }
    }

    /**
     * Runs on whatever thread the core calls back on. payload is the first argument as text, or
     * empty when there are no arguments. Start, prepared and stop events reach only the stream
     * owner through currentCallbackRequest. Info reaches the probe of the current request, and
     * reaches the caller only after the start is acknowledged.
     */
    private fun handleCallback(generation: Long, method: String, args: Array<Any?>?) {
        val payload = args?.firstOrNull()?.toString() ?: ""
        if (method == "onInfo") {
            val request = currentRequest(generation) ?: return
            @Suppress("TooGenericExceptionCaught")
            val info = try {
                request.infoProbe?.observe(args, SystemClock.elapsedRealtime())
            } catch (_: Throwable) {
                null
            }
            info?.let { recordTvBusProbe("tvbus_probe_info", it) }
            // Identity check: the request must still be the stream owner, not merely current, and
            // the history gate must allow this moment.
            if (currentCallbackRequest(generation) === request &&
                request.preparedGate.isStartAcknowledged() &&
                request.historyInfoGate.allow(SystemClock.elapsedRealtime())
            ) {
                @Suppress("TooGenericExceptionCaught")
                try {
                    val inspection = inspectTvBusInfo(args)
                    if (isCurrent(request.generation, request.ownerId) &&
                        !request.released.get() &&
                        !request.failureIssued.get()
                    ) {
                        // Values that are not Long, including missing keys, are passed as null.
                        request.callback.onSdkInfo(
                            inspection.opt("buffer") as? Long,
                            inspection.opt("download_rate") as? Long,
                            inspection.opt("hls_last_conn") as? Long
                        )
                    }
                } catch (_: Throwable) {
                }
            }
            return
        }
        when (method) {
            "onStart" -> {
                val request = currentCallbackRequest(generation) ?: return
                val inspection = inspectTvBusCallback(args, payload)
                // Start events for a different address are logged and otherwise ignored.
                val requested = tvBusStartMatchesAddress(inspection, request.address)
                recordSdkEvent(
                    "tvbus_started",
                    inspection.json,
                    detail = "payload=${inspection.payloadKind.name} " +
                        "match=${if (requested) "REQUESTED" else "OTHER"}"
                )
                if (!requested) return
                // Acknowledging may return a prepared event that arrived before onStart; it is
                // handled after the status update, so the caller sees the events in order.
                val retained = request.preparedGate.acknowledgeStart()
                if (isCurrent(request.generation, request.ownerId) &&
                    !request.released.get() &&
                    !request.failureIssued.get()
                ) {
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        request.callback.onSdkAcknowledged()
                    } catch (_: Throwable) {
                    }
                }
                if (!request.released.get()) {
                    request.callback.onStatus("Preparando canal ao vivo...")
                }
                retained?.let { handlePrepared(request, it) }
            }
            "onPrepared" -> {
                val request = currentCallbackRequest(generation) ?: return
                val inspection = inspectTvBusCallback(args, payload)
                // route either delivers now or, before acknowledgement, buffers or drops the
                // event; that pre-acknowledgement case is logged only once per request.
                val route = request.preparedGate.route(inspection)
                route.deliver?.let {
                    handlePrepared(request, it)
                    return
                }
                if (request.preparedBeforeAckReported.compareAndSet(false, true)) {
                    recordSdkEvent(
                        "tvbus_prepared",
                        inspection.json,
                        detail = inspection.diagnostic + " " + if (route.buffered) {
                            "buffered=START_NOT_ACKNOWLEDGED"
                        } else {
                            "ignored=START_NOT_ACKNOWLEDGED"
                        }
                    )
                }
            }
            "onStop" -> {
                val request = currentCallbackRequest(generation) ?: return
                val inspection = inspectTvBusCallback(args, payload)
                val json = inspection.json
                recordSdkEvent("tvbus_stopped", json, detail = inspection.diagnostic)
                // A stop fails the request only when errno is negative and the prepared gate
                // attributes native stops to this request.
                val errorDetected = hasNegativeNativeStatus(json, "errno")
                if (errorDetected && request.preparedGate.shouldAttributeNativeStop()) {
                    reportFailure(
                        generation,
                        request,
                        json.messageOr("O canal P2P foi interrompido")
                    )
                    failOwner(generation, request.ownerId, "native_stop_failed")
                }
            }
            "onInited" -> handleInitialized(generation, args, payload)
            "onQuit" -> {
                val inspection = inspectTvBusCallback(args, payload)
                val json = inspection.json
                recordSdkEvent("tvbus_stopped", json, terminal = true, detail = "onQuit " + inspection.diagnostic)
                // markBroken returns the request it released, if any; reportTerminalFailure skips
                // the currentness check because that request is no longer current.
                markBroken(generation, "native_quit")?.let { request ->
                    reportTerminalFailure(
                        request,
                        json.messageOr("O servico TVBus foi encerrado. Reabrindo os canais...")
                    )
                }
            }
        }
    }

    /**
     * In one critical section this decides which request to start and which deferred configuration
     * to replay, then queues them: start first, then the replay. The status afterwards depends on
     * the state. WAITING notifies a live request. A terminal failure breaks the runtime. A
     * non-terminal failure notifies only when the phase before the callback was STARTING. READY
     * shows nothing.
     */
    private fun handleInitialized(generation: Long, args: Array<Any?>?, payload: String) {
        val inspection = inspectTvBusCallback(args, payload)
        val json = inspection.json
        val inspectedInit = inspectTvBusInit(inspection)
        recordSdkEvent(
            "tvbus_inited",
            json,
            terminal = isTerminalNativeFailure(inspectedInit),
            detail = inspection.diagnostic + " " + inspectedInit.diagnostic
        )

        val initialized = synchronized(scheduleLock) {
            val result = synchronized(lock) {
                if (generation != this.generation) {
                    // A stale init still reads the phase but claims nothing.
                    InitOutcome(null, null, ownership.currentPhase(), null)
                } else {
                    val phase = ownership.currentPhase()
                    val request = current?.takeIf { ownership.isCurrent(it.ownerId) && !it.released.get() }
                    val readyOwner = if (inspectedInit.state == TvBusInitState.READY) {
                        ownership.initialized()
                    } else {
                        null
                    }
                    val start = if (inspectedInit.state == TvBusInitState.READY && request != null) {
                        // Start is claimed only when the owner that ownership marks initialized is
                        // this request; the startIssued flag in claimStartPlanLocked keeps the
                        // reuse path in executeSetup from starting it a second time.
                        readyOwner?.takeIf { it == request.ownerId }?.let {
                            claimStartPlanLocked(generation, request)
                        }
                    } else {
                        null
                    }
                    val replacementConfiguration = if (inspectedInit.state == TvBusInitState.READY) {
                        deferredConfiguration.take()
                    } else {
                        null
                    }
                    InitOutcome(request, start, phase, replacementConfiguration)
                }
            }
            if (inspectedInit.state == TvBusInitState.READY) {
                result.start?.let { start -> dispatch { executeStart(start) } }
            }
            if (inspectedInit.state == TvBusInitState.READY) {
                result.deferredConfiguration?.let { configuration ->
                    dispatch { executeDeferredConfiguration(configuration) }
                }
            }
            result
        }
        val request = when (inspectedInit.state) {
            TvBusInitState.WAITING -> initialized.request
                ?.takeIf { !it.released.get() && !it.failureIssued.get() }
                ?.callback
            TvBusInitState.FAILED -> if (isTerminalNativeFailure(inspectedInit)) {
                markBroken(generation, "native_initialization_failed")?.let { failedRequest ->
                    reportTerminalFailure(failedRequest, json.messageOr("Falha ao iniciar o TVBus"))
                }
                null
            } else {
                initialized.request
                    ?.takeIf {
                        initialized.phaseBeforeCallback == TvBusRuntimePhase.STARTING &&
                            !it.released.get() &&
                            !it.failureIssued.get()
                    }
                    ?.callback
            }
            else -> null
        }
        request?.onStatus("Inicializando TVBus...")
    }

    /**
     * Reports the outcome to history and logs up to four probe samples per request (counts 0 to 3
     * pass getAndIncrement() < 4). It then either fails the owner or hands the result to
     * deliverTvBusPrepared. The fallback text is chosen by the failure reason and passed through
     * messageOr with the payload.
     */
    private fun handlePrepared(request: ActiveRequest, payload: TvBusCallbackInspection) {
        val json = payload.json
        val inspected = inspectTvBusPrepared(payload)
        reportSdkHistory(request) { onSdkPrepared(inspected.state == TvBusPreparedState.READY) }
        if (request.infoProbe != null && request.preparedProbeSamples.getAndIncrement() < 4) {
            recordTvBusProbe(
                "tvbus_probe_prepared",
                JSONObject().put("message", payload.diagnostic + " " + inspected.diagnostic)
            )
        }
        recordSdkEvent(
            "tvbus_prepared",
            json,
            terminal = inspected.state == TvBusPreparedState.FAILED,
            detail = payload.diagnostic + " " + inspected.diagnostic
        )
        val fallback = when (inspected.reason) {
            TvBusPreparedReason.MALFORMED_PAYLOAD ->
                "Resposta invalida do TVBus ao preparar o canal."
            TvBusPreparedReason.REJECTED_DESTINATION ->
                "O TVBus retornou um endereco de reproducao invalido."
            else -> "O TVBus nao preparou o canal"
        }
        val message = json.messageOr(fallback)
        if (inspected.state == TvBusPreparedState.FAILED) {
            reportFailure(request.generation, request, message)
            failOwner(request.generation, request.ownerId, "prepared_failed")
        } else {
            deliverTvBusPrepared(inspected, request.released, request.callback, message)
        }
    }

    private fun claimServiceStart(generation: Long, ownerId: Long): TvBusServiceStartTicket? =
        synchronized(lock) {
            if (generation != this.generation) null else ownership.claimServiceStart(ownerId)
        }

    private fun claimStartPlan(generation: Long, request: ActiveRequest): StartPlan? =
        synchronized(scheduleLock) {
            synchronized(lock) { claimStartPlanLocked(generation, request) }
        }

    /**
     * Caller holds lock. Requires the request to be current and configured, a loaded core and
     * ownership's permission; the compareAndSet on startIssued lets only the first caller win, so
     * at most one StartPlan exists per request.
     */
    private fun claimStartPlanLocked(generation: Long, request: ActiveRequest): StartPlan? {
        if (!isCurrentLocked(generation, request.ownerId) || !request.configured.get()) return null
        val coreInstance = core ?: return null
        if (!ownership.canStartStream(request.ownerId)) return null
        return request.startIssued
            .compareAndSet(false, true)
            .takeIf { it }
            ?.let { StartPlan(generation, request, coreInstance) }
    }

    private fun claimWarmServiceStart(generation: Long, accountIdentity: String): TvBusServiceStartTicket? =
        synchronized(lock) {
            if (generation == this.generation && this.accountIdentity == accountIdentity) {
                ownership.claimWarmServiceStart()
            } else {
                null
            }
        }

    /**
     * Acts only while ownerId is still the current request in this generation; if the failure
     * leaves ownership BROKEN, releaseOwnedLocked sets the restart flag.
     */
    private fun failOwner(generation: Long, ownerId: Long, reason: String) {
        synchronized(scheduleLock) {
            val plan = synchronized(lock) {
                if (generation != this.generation ||
                    current?.ownerId != ownerId
                ) {
                    null
                } else {
                    releaseOwnedLocked(ownerId, reason, fail = true)
                }
            }
            if (plan != null) dispatch { executeStop(plan) }
        }
    }

    /**
     * Rolls back a service start claimed by executeSetup; the request is cleared only if ownership
     * reports it as still owned.
     */
    private fun failServiceStart(
        generation: Long,
        ticket: TvBusServiceStartTicket,
        ownerId: Long,
        reason: String
    ) {
        synchronized(scheduleLock) {
            val plan = synchronized(lock) {
                if (generation != this.generation) {
                    null
                } else {
                    ownership.serviceStartFailed(ticket, ownerId)
                        ?.takeIf { it.owned }
                        ?.let { clearRequestLocked(it.stopStream, reason) }
                }
            }
            if (plan != null) dispatch { executeStop(plan) }
        }
    }

    /**
     * No request exists during warmup, so only ownership is rolled back and nothing is queued.
     */
    private fun failWarmServiceStart(generation: Long, ticket: TvBusServiceStartTicket) {
        synchronized(scheduleLock) {
            synchronized(lock) {
                if (generation == this.generation) ownership.serviceStartFailed(ticket)
            }
        }
    }

    /**
     * Rolls back a setup that failed before a ticket was claimed; when startupFailed returns null,
     * nothing is cleared.
     */
    private fun failSetup(generation: Long, ownerId: Long, reason: String) {
        synchronized(scheduleLock) {
            val plan = synchronized(lock) {
                if (generation != this.generation || current?.ownerId != ownerId) {
                    null
                } else {
                    ownership.startupFailed(ownerId)?.let { clearRequestLocked(it.stopStream, reason) }
                }
            }
            if (plan != null) dispatch { executeStop(plan) }
        }
    }

    private fun failWarmSetup(generation: Long, accountIdentity: String) {
        synchronized(scheduleLock) {
            synchronized(lock) {
                if (generation == this.generation && this.accountIdentity == accountIdentity) {
                    ownership.warmupSetupFailed()
                }
            }
        }
    }

    /**
     * Posts a check 12 seconds later on the main looper. The posted callback is never removed, so
     * the check itself tests whether the ticket is still pending.
     */
    private fun scheduleServiceStartWatchdog(generation: Long, ticket: TvBusServiceStartTicket) {
        watchdogHandler.postDelayed(
            { onServiceStartWatchdog(generation, ticket) },
            SERVICE_INIT_WATCHDOG_MS
        )
    }

    /**
     * Only logs a terminal timeout event; it neither fails the request nor changes ownership.
     */
    private fun onServiceStartWatchdog(generation: Long, ticket: TvBusServiceStartTicket) {
        if (!isServiceStartPending(generation, ticket)) return
        recordSdkEvent(
            "tvbus_inited",
            JSONObject().put("status", "timeout"),
            terminal = true,
            detail = "service init callback timeout"
        )
    }

    /**
     * Starts the service only if the generation matches and ownership accepts this ticket's
     * attempt. The explicit class-name intent is sent while scheduleLock is held, so the start is
     * ordered against other transitions.
     */
    private fun startVendorService(
        generation: Long,
        ticket: TvBusServiceStartTicket,
        context: Context
    ): Boolean {
        synchronized(scheduleLock) {
            val allowed = synchronized(lock) {
                generation == this.generation && ownership.markServiceStartAttempted(ticket)
            }
            if (!allowed) return false
            context.startService(Intent().setClassName(context, TVSERVICE_CLASS_NAME))
            return true
        }
    }

    /**
     * fail chooses ownership.fail over release; either result may be null or not owned when
     * ownerId no longer owns the runtime, and then nothing changes.
     */
    private fun releaseOwnedLocked(
        ownerId: Long,
        reason: String,
        fail: Boolean
    ): StopPlan? {
        val release = if (fail) ownership.fail(ownerId) else ownership.release(ownerId)
        if (release == null || !release.owned) return null
        if (ownership.currentPhase() == TvBusRuntimePhase.BROKEN) {
            processRestartRequiredInProcess = true
        }
        return clearRequestLocked(release.stopStream, reason)
    }

    /**
     * At most one onError per request. The compareAndSet on failureIssued is evaluated last, so a
     * stale or released request never uses up the flag.
     */
    private fun reportFailure(generation: Long, request: ActiveRequest, message: String) {
        if (isCurrent(generation, request.ownerId) &&
            !request.released.get() &&
            request.failureIssued.compareAndSet(false, true)
        ) {
            request.callback.onError(message)
        }
    }

    /**
     * Caller holds lock. Always clears the request, account, DNS preparation and deferred plans.
     * Unless ownership preserves initialization, it also drops the listener and the configured
     * account and bumps the generation, which orphans the old listener's callbacks; core itself is
     * kept.
     */
    private fun accountBoundaryLocked(reason: String): AccountBoundaryPlan {
        val transition = ownership.accountBoundary()
        val stop = clearRequestLocked(transition.stopStream, reason)
        accountIdentity = null
        nativeDnsPreparation = null
        deferredConfiguration.clear()
        if (transition.processRestartRequired) {
            processRestartRequiredInProcess = true
        }
        if (!transition.preserveInitialization) {
            listener = null
            configuredAccountIdentity = null
            generation += 1L
        }
        return AccountBoundaryPlan(stop = stop, processRestartRequired = transition.processRestartRequired)
    }

    /**
     * Releases the current request and removes any deferred setup built for it, compared by
     * identity, so a later READY does not replay setup for a request that is gone. A stop plan is
     * returned even when there was no request.
     */
    private fun clearRequestLocked(stopStream: Boolean, reason: String): StopPlan {
        val request = current
        request?.released?.set(true)
        request?.let { active ->
            deferredConfiguration.removeSetupIf { configuration ->
                configuration is DeferredConfiguration.Setup && configuration.plan.request === active
            }
        }
        current = null
        return StopPlan(
            core = core,
            request = request,
            reason = reason,
            stopStream = stopStream
        )
    }

    /**
     * Used when the core quits or initialization fails terminally. Sets the sticky restart flag,
     * bumps the generation and drops core, listener and configuration so nothing reuses them. The
     * stop plan has no core and stopStream is false, so it only finishes the probe.
     */
    private fun markBroken(generation: Long, reason: String): ActiveRequest? {
        synchronized(scheduleLock) {
            val request = synchronized(lock) {
                if (generation != this.generation) return null
                ownership.markBroken()
                processRestartRequiredInProcess = true
                val request = current
                request?.released?.set(true)
                current = null
                this.generation += 1L
                core = null
                listener = null
                configuredAccountIdentity = null
                deferredConfiguration.clear()
                request
            }
            val plan = StopPlan(
                core = null,
                request = request,
                reason = reason,
                stopStream = false
            )
            dispatch { executeStop(plan) }
            return request
        }
    }

    internal fun isCurrentAccount(generation: Long, accountIdentity: String): Boolean =
        synchronized(lock) {
            generation == this.generation && this.accountIdentity == accountIdentity
        }

    private fun isCurrent(generation: Long, ownerId: Long): Boolean =
        synchronized(lock) { isCurrentLocked(generation, ownerId) }

    private fun isServiceStartPending(
        generation: Long,
        ticket: TvBusServiceStartTicket
    ): Boolean = synchronized(lock) {
        generation == this.generation &&
            ownership.isServiceStartPending(ticket)
    }

    /**
     * Current means the same generation, the current request holds this owner id, and ownership
     * still treats the owner as current; each check is needed because different paths change each
     * one.
     */
    private fun isCurrentLocked(generation: Long, ownerId: Long): Boolean =
        generation == this.generation &&
            current?.ownerId == ownerId &&
            ownership.isCurrent(ownerId)

    private fun activateCallbackOwner(generation: Long, ownerId: Long): Boolean =
        synchronized(lock) {
            isCurrentLocked(generation, ownerId) && ownership.claimStreamStart(ownerId)
        }

    /**
     * Accepts the current owner; currentCallbackRequest below also requires the stream owner,
     * which activateCallbackOwner grants in executeStart.
     */
    private fun currentRequest(generation: Long): ActiveRequest? =
        synchronized(lock) {
            current?.takeIf { generation == this.generation && ownership.isCurrent(it.ownerId) && !it.released.get() }
        }

    private fun currentCallbackRequest(generation: Long): ActiveRequest? =
        synchronized(lock) {
            current?.takeIf {
                generation == this.generation && ownership.isStreamOwner(it.ownerId) && !it.released.get()
            }
        }

    /**
     * Every effect goes through the single worker; callers submit while holding scheduleLock, so
     * effect order matches transition order.
     */
    private fun dispatch(effect: () -> Unit) {
        effects.execute { effect() }
    }

    private fun reportTerminalFailure(request: ActiveRequest, message: String) {
        if (request.failureIssued.compareAndSet(false, true)) {
            request.callback.onError(message)
        }
    }

    /**
     * Exceptions thrown by the caller are swallowed, so history reporting cannot abort start or
     * prepared handling.
     */
    private fun reportSdkHistory(request: ActiveRequest, action: P2pPlaybackCallback.() -> Unit) {
        if (!isCurrent(request.generation, request.ownerId) ||
            request.released.get() ||
            request.failureIssued.get()
        ) return
        @Suppress("TooGenericExceptionCaught")
        try {
            request.callback.action()
        } catch (_: Throwable) {
        }
    }

    /**
     * Logs only the exception's simple class name, cut to 80 characters and replaced by Throwable
     * when blank, as it is for anonymous classes, plus a stage cut to 32 characters; the message
     * is never logged.
     */
    private fun recordTvBusSetupFailure(stage: String, error: Throwable) {
        val exceptionClass = error.javaClass.simpleName
            .take(80)
            .ifBlank { "Throwable" }
        DiagnosticLog.record(
            "error",
            "tvbus_setup_failed",
            JSONObject()
                .put("stage", stage.take(32))
                .put("exceptionClass", exceptionClass)
        )
    }

    private const val TVSERVICE_CLASS_NAME = "com.tvbus.engine.TVService"
    /**
     * Owner id carried by refused leases.
     */
    private const val NO_LEASE = Long.MIN_VALUE
    private const val SERVICE_INIT_WATCHDOG_MS = 12_000L
    /**
     * Tried in order; the first class that loads is used.
     */
    private val TVCORE_CLASS_NAMES = listOf(
        "com.tvbus.engine.TVCore",
        "com.tvbus.TVCore",
        "com.tvcore.TVCore",
        "com.binstream.tvcore.TVCore",
        "TVCore"
    )
}
