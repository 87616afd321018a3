/*
 * Drives TVCar playback by reaching the libtvcar SDK only through reflection. start installs a
 * dynamic-proxy listener, sets credentials and options, then runs the session on its own thread.
 * That thread picks native DNS, calls init and then run. SDK callbacks reach forwardProxyCall,
 * which turns onInited into a start call and onPrepared into a local playback URL. The shared
 * released flag silences callbacks and blocks further SDK calls once release runs.
 */
package com.zennoza.player

import android.content.Context
import android.os.Build
import com.zennoza.player.painel.DiagnosticLog
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal class TvCarReflectionEngine(private val context: Context) : P2pPlaybackEngine {
    private val released = AtomicBoolean(false)
    private val nativeDnsCancellation = AtomicReference<LoginDnsCancellation?>()
    /**
     * Stays "not_requested" until the session thread stores the DNS outcome; onInited passes the
     * current value to onSdkStarted.
     */
    private val nativeDnsResult = AtomicReference("not_requested")
    private var sdkClass: Class<*>? = null

    override fun release() {
        released.set(true)
        nativeDnsCancellation.getAndSet(null)?.cancel()
        // Errors from the SDK's own release are swallowed so teardown still clears sdkClass.
        runCatching { sdkClass?.let { callStatic(it, "release") } }
        sdkClass = null
    }

    override fun start(address: String, session: AppSession, callback: P2pPlaybackCallback) {
        try {
            val bridge = Class.forName("com.libtvcar.Libtvcar")
            sdkClass = bridge
            // The SDK listener interface is implemented through a dynamic proxy.
            val listener = Class.forName("com.libtvcar.Listener")
            callStatic(
                bridge,
                "setListener",
                Proxy.newProxyInstance(
                    listener.classLoader,
                    arrayOf(listener)
                ) { proxy, method, args -> forwardProxyCall(callback, bridge, address, proxy, method, args) }
            )
            callStatic(bridge, "setAuthURL", session.service.authUrlSdk)
            callStatic(bridge, "setUsername", session.username)
            callStatic(bridge, "setPassword", session.password)
            callStatic(bridge, "setOption", "enable_cast", "0")
            // start returns at once; failures inside the session thread reach the callback from
            // that thread, not through the catch below.
            Thread(
                PlayerTaskRunnable(this, session, bridge, callback, 0),
                "p2server-tvcar"
            ).start()
        } catch (error: Throwable) {
            callback.onError(sdkMessage(error, "O SDK TVCar nao pode inicializar neste aparelho."))
        }
    }

    fun forwardProxyCall(
        callback: P2pPlaybackCallback,
        clazz: Class<*>,
        address: String,
        proxy: Any,
        method: Method,
        args: Array<Any?>?
    ): Any? {
        // Object methods are answered before the released check so the proxy still behaves as a
        // plain object after release; equals is identity.
        when (method.name) {
            "hashCode" -> return System.identityHashCode(proxy)
            "equals" -> return proxy === args?.firstOrNull()
            "toString" -> return "P2PlayTvCarListener"
        }
        if (released.get()) return null
        // With no argument json is empty; a missing errno then reads as -1, which every branch
        // treats as failure.
        val json = args?.firstOrNull()?.toString().orEmpty()
        when (method.name) {
            "onInited" -> {
                val parsed = jsonOrEmpty(json)
                // Only errno 0 continues: status, stored DNS result, then the SDK starts the
                // address given to start.
                if (parsed.optInt("errno", -1) == 0) {
                    callback.onStatus("Conectando ao conteudo...")
                    callback.onSdkStarted(nativeDnsResult.get())
                    callStatic(clazz, "start", address)
                } else callback.onError(parsed.messageOr("Falha ao autenticar no TVCar"))
            }
            "onPrepared" -> {
                val parsed = jsonOrEmpty(json)
                recordSdkEvent("tvcar_prepared", parsed)
                val localUrl = parsed.preparedLocalPlaybackUrl("url", "http")
                // Both calls use the same test, so onSdkPrepared(true) is always followed by
                // onReady with a non-blank URL.
                callback.onSdkPrepared(parsed.optInt("errno", -1) == 0 && localUrl.isNotBlank())
                if (parsed.optInt("errno", -1) == 0 && localUrl.isNotBlank()) {
                    callback.onReady(localUrl)
                } else callback.onError(parsed.messageOr("O TVCar nao preparou o video"))
            }
            "onStart" -> {
                callback.onSdkAcknowledged()
                callback.onStatus("Preparando transmissao...")
            }
            "onStop" -> {
                val root = jsonOrEmpty(json)
                val failed = hasNegativeNativeStatus(root, "errno")
                recordTvCarStoppedEvent(root, failed)
                // A stop becomes an error only when its status is negative and release has not
                // run; otherwise it is just logged.
                if (!released.get() && failed) callback.onError(root.messageOr("A transmissao foi interrompida"))
            }
        }
        return null
    }

    fun runSdkSession(
        session: AppSession,
        clazz: Class<*>,
        callback: P2pPlaybackCallback
    ) {
        // Published before any work so release can cancel the DNS lookup at any point.
        val cancellation = LoginDnsCancellation()
        nativeDnsCancellation.set(cancellation)
        try {
            // release may have run before this thread started; then nothing is resolved or
            // initialised.
            if (released.get()) {
                cancellation.cancel()
                return
            }
            val nativeDns = selectTvBusNativeDns(
                session,
                {
                    selectScopedHttpTransportForSdk(
                        Build.VERSION.SDK_INT,
                        { HttpsScopedDohQuery(cancellation) },
                        {
                            HttpsScopedDohQuery(
                                cancellation,
                                publicDohClient(OfficialLoginTrust.INSTANCE.scopedResolverManager(context))
                            )
                        }
                    )
                },
                { !released.get() }
            )
            // Each validated entry is written through setOption as field name and address.
            val outcome = applyValidatedNativeDns(nativeDns, { !released.get() }) { field, address ->
                callStatic(clazz, "setOption", field, address)
            }
            nativeDnsResult.set(outcome.result)
            DiagnosticLog.record(
                "info",
                "tvcar_native_dns_config",
                JSONObject()
                    .put("result", outcome.result)
                    .put("resolver", outcome.resolver)
                    .put("elapsedMs", outcome.elapsedMs)
            )
            if (released.get()) return
            // Only the number 0 counts as success; a non-number result fails too.
            val initStatus = callStatic(clazz, "init") as? Number
            if (initStatus?.toLong() == 0L) {
                // Release can land between init and here; the SDK is then released instead of
                // entering run.
                if (released.get()) callStatic(clazz, "release") else callStatic(clazz, "run")
            } else if (!released.get()) callback.onError("Nao foi possivel inicializar o TVCar.")
        } catch (error: Throwable) {
            if (!released.get()) callback.onError(sdkMessage(error, "Falha no processamento TVCar"))
        } finally {
            // Clears the slot only if it still holds this session's cancellation, leaving a newer
            // session's token in place.
            nativeDnsCancellation.compareAndSet(cancellation, null)
        }
    }

}
