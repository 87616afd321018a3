/*
 * Keeps a bounded in-memory event log, copies it to the private "diagnostics" preferences and
 * stores any uncaught exception as a separate crash record. initialize must run first, because
 * every preferences read and write is skipped until it sets the context. record appends each
 * event, trims the log and decides when to save it. The snapshots list the stored crash ahead of
 * the history.
 */
package com.zennoza.player.painel

import android.content.Context
import android.os.Process
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

internal object DiagnosticLog {
  private const val MAX_ENTRIES = 400
  /**
   * Byte cap on the serialized history. Before each write and each snapshot, the oldest in-memory
   * entries are dropped to meet it, but never below one entry.
   */
  private const val MAX_PERSISTED_BYTES = 384 * 1024
  private const val MAX_UPLOAD_BYTES = 300 * 1024
  private val entries = ArrayDeque<JSONObject>()
  private var applicationContext: Context? = null
  private var initialized = false
  /**
   * Counts records added since the last write. Reaching 5 forces a write, so at most four events
   * wait in memory at a time.
   */
  private var pendingPersistence = 0

  @Synchronized
  fun initialize(context: Context) {
    // Repeat calls return here, so the crash handler is installed only once and the saved history
    // is not loaded twice.
    if (initialized) return
    initialized = true
    applicationContext = context.applicationContext
    loadPersistedEntries()
    // The earlier handler is kept and called after the crash is stored. The process is killed
    // directly only when no earlier handler exists.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      // Store the crash synchronously before handing off or killing the process.
      persistCrash(thread, throwable)
      if (previous != null) previous.uncaughtException(thread, throwable)
      else Process.killProcess(Process.myPid())
    }
    record("info", "app_started")
  }

  @Synchronized
  fun record(level: String, event: String, details: JSONObject = JSONObject()) {
    entries.addLast(JSONObject()
      .put("at", now())
      .put("level", level)
      .put("event", event.take(80))
      .put("details", details))
    trimEntries()
    pendingPersistence += 1
    // Error and fatal events are written at once. Other events are batched: four info records stay
    // in memory, and the fifth writes all of them.
    if (level == "error" || level == "fatal" || pendingPersistence >= 5) persistEntries()
  }

  /** Writes the records still waiting in memory now, without waiting for the fifth. */
  @Synchronized
  fun flush() = persistEntries()

  fun error(event: String, failure: Throwable, extra: JSONObject = JSONObject()) {
    // Keys from extra are copied over the throwable fields, so an extra key named "type" or
    // "stack" replaces that field.
    record("error", event, throwable(failure).also { details ->
      extra.keys().forEach { key -> details.put(key, extra.opt(key)) }
    })
  }

  fun httpFailure(event: String, method: String, path: String, status: Int) {
    record("error", event, JSONObject()
      .put("method", method.take(12))
      .put("path", path.substringBefore('?').take(180))
      .put("status", status))
  }

  @Synchronized
  fun mirroringState(active: Boolean, route: String? = null) {
    applicationContext
      ?.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
      ?.edit()
      ?.putBoolean("mirroring_active", active)
      ?.putLong("mirroring_changed_at", System.currentTimeMillis())
      ?.apply {
        if (route.isNullOrBlank()) remove("mirroring_route")
        else putString("mirroring_route", route.take(120))
        // Inside the scope function, remove, putString and this apply act on the editor. This
        // apply is the editor's own write of the batched changes.
        apply()
      }
  }

  /** Records the sent report and clears the stored crash. */
  @Synchronized
  fun markSent(reportId: String) {
    record("info", "diagnostic_sent", JSONObject().put("reportId", reportId.take(8)))
    applicationContext
      ?.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
      ?.edit()
      ?.remove("last_crash")
      ?.apply()
  }

  @Synchronized
  fun snapshot(): JSONArray {
    // Trims the live history by size first, so the returned array matches what the next write
    // would save.
    enforcePersistedSizeLimit()
    val array = JSONArray()
    applicationContext
      ?.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
      ?.getString("last_crash", null)
      ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
      ?.let(array::put)
    entries.forEach(array::put)
    return array
  }

  /** Drops the oldest entries, keeping a stored crash first, until the array fits in maxBytes. */
  @Synchronized
  fun snapshotForUpload(maxBytes: Int = MAX_UPLOAD_BYTES): JSONArray {
    val candidates = mutableListOf<JSONObject>()
    applicationContext
      ?.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
      ?.getString("last_crash", null)
      ?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
      ?.let(candidates::add)
    entries.forEach(candidates::add)

    var array = JSONArray(candidates)
    // Size is measured as the UTF-8 bytes of the whole array. The loop stops at one candidate, so
    // a single oversized entry is still returned.
    while (array.toString().toByteArray(Charsets.UTF_8).size > maxBytes && candidates.size > 1) {
      // When the first candidate is the stored crash, the oldest history entry at index 1 is
      // dropped instead.
      val removeIndex = if (candidates.firstOrNull()?.optString("event") == "uncaught_exception") 1 else 0
      candidates.removeAt(removeIndex)
      array = JSONArray(candidates)
    }
    return array
  }

  /**
   * The crash is kept under last_crash, apart from event_history, so trimming the history never
   * drops it. Each new crash replaces the previous one.
   */
  private fun persistCrash(thread: Thread, throwable: Throwable) {
    val crash = JSONObject()
      .put("at", now())
      .put("level", "fatal")
      .put("event", "uncaught_exception")
      .put("details", throwable(throwable).put("thread", thread.name.take(80)))
    applicationContext
      ?.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
      ?.edit()
      ?.putString("last_crash", crash.toString())
      ?.commit()
  }

  private fun persistEntries() {
    enforcePersistedSizeLimit()
    applicationContext
      ?.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
      ?.edit()
      ?.putString("event_history", entriesJson().toString())
      ?.apply()
    pendingPersistence = 0
  }

  private fun loadPersistedEntries() {
    val raw = applicationContext
      ?.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
      ?.getString("event_history", null)
      ?: return
    runCatching {
      val array = JSONArray(raw)
      // Only the newest 400 elements are read, and non-object elements are skipped. A parse
      // failure is swallowed, and whatever was already added is kept.
      for (index in (array.length() - MAX_ENTRIES).coerceAtLeast(0) until array.length()) {
        array.optJSONObject(index)?.let(entries::addLast)
      }
      trimEntries()
    }
  }

  private fun trimEntries() {
    while (entries.size > MAX_ENTRIES) entries.removeFirst()
  }

  private fun entriesJson(): JSONArray {
    val array = JSONArray()
    entries.forEach(array::put)
    return array
  }

  private fun enforcePersistedSizeLimit() {
    var serialized = entriesJson().toString()
    // The history is re-serialized after each removal, so the size is checked again each time.
    while (serialized.toByteArray(Charsets.UTF_8).size > MAX_PERSISTED_BYTES && entries.size > 1) {
      entries.removeFirst()
      serialized = entriesJson().toString()
    }
  }

  private fun throwable(failure: Throwable): JSONObject {
    val stack = JSONArray()
    failure.stackTrace.take(16).forEach { stack.put(it.toString().take(300)) }
    return JSONObject()
      .put("type", failure.javaClass.name.take(160))
      .put("message", redact(failure.message.orEmpty()).take(500))
      .put("stack", stack)
  }

  /**
   * After the shared redaction, "key=value" or "key: value" pairs for the listed names keep the
   * key and lose the value. For example, "Token: abc123" becomes "Token=[redacted]".
   */
  private fun redact(value: String): String = UserFacingErrors.INSTANCE.redactForDiagnostics(value).replace(
    Regex("(?i)(password|senha|token|authorization|credential)\\s*[=:]\\s*[^\\s,;]+"),
  ) { "${it.groupValues[1]}=[redacted]" }

  /**
   * Produces UTC timestamps with milliseconds and a literal Z suffix, and builds a new formatter
   * on every call.
   */
  private fun now(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())
}
