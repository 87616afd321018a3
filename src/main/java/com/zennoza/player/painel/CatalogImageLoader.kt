/*
 * Loads catalog artwork into ImageViews and keeps it up to date. load and loadItem bind a view to
 * a cache key, which is kept in the plain view tag, and to an ArtworkBinding, which is kept under
 * R.id.catalog_artwork_binding. loadCandidates then either serves a bitmap from the LruCache or
 * waits in enqueueVisibleImage until the view is on screen, and downloads on a two-thread pool.
 * Every step captures the generation and checks it again before it touches the cache or the view,
 * so clear() makes all in-flight work drop its result. Separately, visibility watching sends
 * batches of on-screen items through a single-thread executor, and the artwork-update observer
 * rebinds views whose displayed image changed.
 */
package com.zennoza.player.painel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.util.LruCache
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.zennoza.player.ProviderImageSelection
import com.zennoza.player.R
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

class CatalogImageLoader {
    /**
     * Tasks handed to executor, tracked so clear() and reclaimDetachedArtwork() can pull
     * not-yet-started ones back out with executor.remove.
     */
    private val imageWork: MutableSet<ImageWork> = Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * Views whose enqueueVisibleImage call has not yet handed its task to the executor. The value
     * is that call's own marker, so a finished older call cannot remove a newer call's entry.
     */
    private val waitingImageViews = WeakHashMap<ImageView, Any>()
    /**
     * Two threads with a 32-slot queue. AbortPolicy makes a full queue throw
     * RejectedExecutionException, which attempt() treats as a signal to wait for a later draw.
     */
    private val executor = object : ThreadPoolExecutor(
        2,
        2,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(32),
        AbortPolicy()
    ) {
        override fun afterExecute(work: Runnable?, failure: Throwable?) {
            super.afterExecute(work, failure)
            if (work is ImageWork) imageWork.remove(work)
            // Views still waiting for a slot get redrawn so their pre-draw listener retries.
            val waiting = synchronized(waitingImageViews) {
                waitingImageViews.keys.toList()
            }
            // postInvalidate is used because this runs on a pool thread, and a redraw fires each
            // waiting view's pre-draw listener so it can take the slot just freed.
            waiting.forEach(View::postInvalidate)
        }
    }
    private val retries = CatalogImageRetryPolicy(SystemClock::elapsedRealtime)
    private val lifecycle = CatalogArtworkGeneration()
    /**
     * Read anew on every access, so comparing it with a captured value tells whether clear() ran
     * in between.
     */
    private val generation: Long
        get() = lifecycle.value
    /**
     * Sized by byteCount, so the budget passed in is in bytes and is derived from the maximum
     * heap.
     */
    private val cache = object : LruCache<String, Bitmap>(
        catalogBitmapCacheBudgetBytes(Runtime.getRuntime().maxMemory())
    ) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int = bitmap.byteCount
    }
    /**
     * Views that currently carry an ArtworkBinding. Artwork updates, visible-artwork drains,
     * clear() and reclaimDetachedArtwork() read this set, and the weak keys let discarded views
     * drop out.
     */
    private val artworkViews = WeakHashMap<ImageView, Unit>()
    private val visibleBudget = VisibleArtworkBudget(SystemClock::elapsedRealtime)
    /**
     * One thread with a one-slot queue. DiscardOldestPolicy lets a new batch replace the one still
     * waiting, while the batch already running is left alone.
     */
    private val visibleExecutor = ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(1),
        java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy()
    )
    /**
     * True while a delayed drain is posted, so that only one is pending at a time.
     */
    private val visibleScheduled = AtomicBoolean(false)
    private var visibleRoot = WeakReference<View?>(null)
    private var visibleVisit = 0L
    /**
     * Holds the unsubscribe function that shutdown() calls first.
     */
    private val stopArtworkUpdates =
        CatalogApiClient.observeArtworkUpdates {
            synchronized(artworkViews) { artworkViews.keys.toList() }
                .forEach { image ->
                    image.post {
                        // Runs on the UI thread through post. A view without a binding, for
                        // example one filled by load(), is skipped.
                        val binding = image.getTag(R.id.catalog_artwork_binding) as? ArtworkBinding
                            ?: return@post
                        if (
                            !currentArtworkBinding(
                                binding.generation,
                                generation,
                                binding.viewMarker,
                                image.tag
                            )
                        ) {
                            return@post
                        }
                        val stored = CatalogApiClient.cachedArtwork(binding.token, binding.item, binding.backdrop)
                            ?: return@post
                        // Uses the same 128–1536 clamp as loadItem, so storedKey can be compared
                        // with binding.key.
                        val storedKey = catalogImageCacheKey(
                            catalogPresentationImages(stored, binding.backdrop),
                            binding.dimension.coerceIn(128, 1536)
                        )
                        // Rebind only when the updated artwork changes what this view shows.
                        if (catalogArtworkRebindRequired(binding.item, stored, binding.key, storedKey)) {
                            // loadItem recycles the view and builds a new binding, carrying over
                            // the same callbacks.
                            loadItem(
                                stored,
                                binding.token,
                                image,
                                binding.transparent,
                                binding.dimension,
                                binding.backdrop,
                                update = binding.onPresentationUpdated,
                                onLoaded = binding.onLoaded
                            )
                        }
                    }
                }
        }

    /**
     * Loads a single URL with no item binding. recycle drops any earlier binding, so artwork
     * updates and visibility watching ignore this view. A null url gives an empty candidate list,
     * and the view then only gets its placeholder.
     */
    fun load(
        url: String?,
        token: String,
        view: ImageView,
        fillParent: Boolean = false,
        dimension: Int = 1024,
        cached: Bitmap? = null,
        update: (() -> Unit)? = null
    ) {
        recycle(view)
        val selection = url?.let { resolveCatalogImageAddress(it, "https://catalog.example") }?.let {
            listOf(ProviderImageSelection("unknown", "https", URL(it).host, it))
        }.orEmpty()
        // The empty item id and the "other" kind are used only in failure diagnostics.
        loadCandidates(
            selection,
            "",
            "other",
            view,
            fillParent,
            dimension,
            cached,
            update
        )
    }

    private fun loadCandidates(
        candidates: List<ProviderImageSelection>,
        itemId: String,
        kind: String,
        image: ImageView,
        fillParent: Boolean,
        dimension: Int,
        cached: Bitmap?,
        update: (() -> Unit)?
    ) {
        // Clamps the size, for example 2048 becomes 1536 and 64 becomes 128.
        val safeDimension = dimension.coerceIn(128, 1536)
        val key = catalogImageCacheKey(candidates, safeDimension)
        // The key in the plain tag is the identity that every later check compares against, so
        // rebinding the view makes older results land nowhere.
        image.tag = key
        if (cached != null) {
            image.setImageBitmap(cached)
        } else {
            // fillParent views get no placeholder so the background shows through; the others get
            // a solid dark color.
            image.setImageDrawable(if (fillParent) null else ColorDrawable(Color.rgb(31, 42, 39)))
        }
        if (candidates.isEmpty()) {
            return
        }
        // A null key leaves only the placeholder.
        val itemKey = key ?: return
        val memory = cache.get(itemKey)
        if (memory != null) {
            image.setImageBitmap(memory)
            // On a cache hit, update is called at once on the calling thread.
            update?.invoke()
            return
        }
        val artworkGeneration = generation
        enqueueVisibleImage(image, itemKey, artworkGeneration) {
            // Runs on an executor thread, possibly long after queueing, so the generation, the tag
            // and attachment are checked again.
            if (generation != artworkGeneration || image.tag != itemKey || !image.isAttachedToWindow) {
                return@enqueueVisibleImage
            }
            // One 15-second budget is shared by all candidates; downloadRemaining shrinks each
            // timeout to fit inside it.
            val deadline = SystemClock.elapsedRealtime() + 15_000L
            // Receives a filter, a downloader and a failure callback. Candidates in backoff, past
            // the deadline, or whose view went stale are filtered out.
            firstAvailableCatalogImage(
                candidates,
                { candidate ->
                    retries.canAttempt(candidate.secureUrl) &&
                        SystemClock.elapsedRealtime() < deadline &&
                        generation == artworkGeneration &&
                        image.tag == itemKey
                },
                { candidate ->
                    download(candidate.secureUrl, safeDimension, deadline)
                },
                { candidate, failure ->
                    val current = lifecycle.runIfCurrent(artworkGeneration) {
                        retries.failed(
                            candidate.secureUrl,
                            if (
                                failure.failureType == "http" && failure.status == 404
                            ) {
                                // A 404 backs the URL off for five minutes; any other failure
                                // backs it off for 30 seconds.
                                5 * 60_000L
                            } else {
                                30_000L
                            }
                        )
                    }
                    if (current) DiagnosticLog.record(
                        "error",
                        "catalog_image_attempt_failed",
                        catalogImageFailureDetails(
                            itemId,
                            kind,
                            candidate,
                            failure
                        )
                    )
                }
            )?.let { bitmap ->
                if (generation != artworkGeneration || image.tag != itemKey || !image.isAttachedToWindow) {
                    return@let
                }
                // Putting the bitmap into the cache under runIfCurrent keeps a racing clear() from
                // ending up with a stale bitmap left in the cache after evictAll.
                if (!lifecycle.runIfCurrent(artworkGeneration) { cache.put(itemKey, bitmap) }) {
                    return@let
                }
                // The view may be rebound before this posted block runs, so setBitmapIfCurrent
                // checks once more on the UI thread.
                image.post {
                    setBitmapIfCurrent(artworkGeneration, image, itemKey, bitmap, update)
                }
            }
        }
    }

    /**
     * Only HTTPS is accepted because of the cast. Redirects and HTTP caching are off, the whole
     * body is buffered up to 5 MiB, and the image is decoded downsampled to fit the requested
     * dimension.
     */
    private fun download(url: String, dimension: Int, deadline: Long): Bitmap {
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            // The connect timeout is at most 4 s and the read timeout at most 5 s, and each is
            // also bounded by the time left before the deadline.
            connection.connectTimeout = downloadRemaining(deadline, 4_000)
            connection.readTimeout = downloadRemaining(deadline, 5_000)
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connect()
            // The read timeout is set again because connecting used up part of the budget.
            connection.readTimeout = downloadRemaining(deadline, 5_000)
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                // The HTTP status is carried in the failure so the caller can give a 404 the
                // longer backoff.
                throw CatalogImageFailure("http", responseCode)
            }
            val bytes = connection.inputStream.use { input ->
                val chunk = ByteArray(16_384)
                val output = ByteArrayOutputStream()
                var total = 0
                while (true) {
                    // The read timeout is refreshed before each chunk, so a slow body cannot run
                    // past the shared deadline.
                    connection.readTimeout = downloadRemaining(deadline, 5_000)
                    val read = input.read(chunk)
                    if (read < 0) break
                    total += read
                    // The limit of 5,242,880 bytes (5 MiB) is checked before the chunk is written,
                    // so an oversized body is never fully buffered.
                    if (total > 5_242_880) {
                        throw CatalogImageFailure("oversize")
                    }
                    output.write(chunk, 0, read)
                }
                output.toByteArray()
            }
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var scale = 1
            // Doubles the scale until both sides fit. For example, 3000×2000 with a dimension of
            // 1024 goes 1→2→4 and gives 750×500. If the bounds pass failed, the sizes are -1, the
            // scale stays 1, and the real decode decides.
            while (bounds.outWidth / scale > dimension || bounds.outHeight / scale > dimension) {
                scale *= 2
            }
            val options = BitmapFactory.Options().apply {
                inSampleSize = scale
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: throw CatalogImageFailure("decode")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the remaining time in milliseconds, capped at maximum. For example, 3 s left with a
     * maximum of 5000 gives 3000. Once the deadline has passed, it throws a "network" failure.
     */
    private fun downloadRemaining(deadline: Long, maximum: Int): Int {
        val remaining = deadline - SystemClock.elapsedRealtime()
        if (remaining <= 0) {
            throw CatalogImageFailure("network")
        }
        return remaining.coerceAtMost(maximum.toLong()).toInt().coerceAtLeast(1)
    }

    /**
     * Runs on the UI thread. It gathers up to 32 visible, current artwork views on the same screen
     * as root, asks visibleBudget for a batch and runs it on visibleExecutor. When the batch ends,
     * it posts itself again, so the chain stops when next returns null or the screen or generation
     * changes.
     */
    private fun drainVisibleArtwork(root: View, artworkGeneration: Long) {
        if (
            artworkGeneration != generation ||
            !root.isAttachedToWindow ||
            visibleExecutor.isShutdown
        ) {
            return
        }
        val screen = screenRoot(root)
        // A new screen starts a new visit and drops the batches queued for the old one.
        if (visibleRoot.get() !== screen) {
            visibleRoot = WeakReference(screen)
            visibleVisit += 1
            // Batches queued for the old screen are dropped, but one already running continues.
            visibleExecutor.queue.clear()
        }
        // A single client instance is shared by target collection and the background job.
        val store = CatalogApiClient()
        val visible = Rect()
        val targets = synchronized(artworkViews) {
            artworkViews.keys.toList()
        }.asSequence().mapNotNull { image ->
            val binding = image.getTag(R.id.catalog_artwork_binding) as? ArtworkBinding
                ?: return@mapNotNull null
            if (
                !image.isAttachedToWindow ||
                !image.isShown ||
                screenRoot(image) !== screen ||
                !image.getGlobalVisibleRect(visible) ||
                !currentArtworkBinding(
                    binding.generation,
                    generation,
                    binding.viewMarker,
                    image.tag
                )
            ) {
                return@mapNotNull null
            }
            store.visibleArtworkTarget(binding.token, binding.item)
        }.take(32).toList()
        val batch = visibleBudget.next(visibleVisit, targets) ?: return
        val screenReference = WeakReference(screen)
        visibleExecutor.execute {
            var failureStatus: Int? = null
            try {
                // The lambda lets artworkForVisible stop early once clear() ran or this batch is
                // no longer current in the budget.
                store.artworkForVisible(batch.targets) {
                    generation == artworkGeneration && visibleBudget.isCurrent(batch)
                }
            } catch (error: Exception) {
                if (error is InterruptedException) {
                    // The interrupt flag is restored, since shutdownNow interrupts this thread.
                    Thread.currentThread().interrupt()
                }
                // failureStatus is null on success, the status code for a CatalogException, and 0
                // for other errors.
                failureStatus = (error as? CatalogException)?.statusCode ?: 0
            } finally {
                visibleBudget.finish(batch, failureStatus)
                // Continue with the next batch on the UI thread while the screen is unchanged.
                screenReference.get()?.post {
                    // The drain continues only if the generation and the screen are both unchanged
                    // since this batch started.
                    if (generation == artworkGeneration && visibleRoot.get() === screenReference.get()) {
                        screenReference.get()
                            ?.takeIf { it.isAttachedToWindow }
                            ?.let { drainVisibleArtwork(it, artworkGeneration) }
                    }
                }
            }
        }
    }

    /**
     * Holds work until the view is attached, shown and partly on screen, checking at attach time
     * and on every pre-draw. Once the executor accepts the task, all listeners are removed; a
     * stale generation or tag also ends the wait.
     */
    private fun enqueueVisibleImage(
        image: ImageView,
        key: String,
        artworkGeneration: Long,
        work: () -> Unit
    ) {
        val visible = Rect()
        val marker = Any()
        synchronized(waitingImageViews) {
            waitingImageViews[image] = marker
        }
        var finished = false
        var attachment: View.OnAttachStateChangeListener? = null
        var observer: ViewTreeObserver? = null
        var draw: ViewTreeObserver.OnPreDrawListener? = null
        // Removing listeners from a dead ViewTreeObserver throws, hence the isAlive check.
        fun removeDraw() {
            observer?.takeIf(ViewTreeObserver::isAlive)?.let { alive ->
                draw?.let(alive::removeOnPreDrawListener)
            }
            observer = null
        }
        fun finish() {
            finished = true
            removeDraw()
            attachment?.let(image::removeOnAttachStateChangeListener)
            synchronized(waitingImageViews) {
                if (waitingImageViews[image] === marker) waitingImageViews.remove(image)
            }
        }
        fun attempt() {
            if (finished) return
            if (
                generation != artworkGeneration ||
                image.tag != key ||
                executor.isShutdown
            ) {
                finish()
                return
            }
            val shouldQueue = shouldQueueCatalogImage(
                image.isAttachedToWindow,
                image.isShown,
                image.getGlobalVisibleRect(visible),
                true
            )
            if (!shouldQueue) return
            val binding = image.getTag(R.id.catalog_artwork_binding) as? ArtworkBinding
            // attachedOnce lets reclaimDetachedArtwork later treat this view as detached.
            binding?.attachedOnce = true
            val task = ImageWork(image, binding, key, work)
            try {
                // The task is added before execute, so afterExecute can never remove it before it
                // is tracked.
                imageWork.add(task)
                executor.execute(task)
                finish()
            } catch (_: RejectedExecutionException) {
                // Queue is full: keep waiting and retry on a later draw.
                imageWork.remove(task)
            }
        }
        draw = ViewTreeObserver.OnPreDrawListener {
            attempt()
            // Returning true lets the draw proceed.
            true
        }
        attachment = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                if (finished) return
                // Each attach may bring a different ViewTreeObserver, so the old listener is
                // removed before a new one is added.
                removeDraw()
                observer = image.viewTreeObserver.also {
                    it.addOnPreDrawListener(draw)
                }
                attempt()
            }

            // Only the pre-draw listener is dropped on detach; the attach listener stays so that
            // reattaching resumes the wait.
            override fun onViewDetachedFromWindow(view: View) = removeDraw()
        }
        image.addOnAttachStateChangeListener(attachment)
        // A view that is already attached is handled at once, since no attach event will come.
        if (image.isAttachedToWindow) attachment.onViewAttachedToWindow(image)
    }

    fun setBitmapIfCurrent(
        artworkGeneration: Long,
        image: ImageView,
        key: String,
        bitmap: Bitmap,
        update: (() -> Unit)?
    ) {
        // Runs on the UI thread as the last check before showing a downloaded bitmap.
        if (generation == artworkGeneration && image.tag == key) {
            image.setImageBitmap(bitmap)
            update?.invoke()
        }
    }

    private fun scheduleVisibleArtwork(root: View) {
        // compareAndSet coalesces calls, so only the first caller posts a drain until that drain
        // runs.
        if (visibleExecutor.isShutdown || !visibleScheduled.compareAndSet(false, true)) {
            return
        }
        val artworkGeneration = generation
        root.postDelayed({
            // If the generation changed, the flag is already false because clear() reset it.
            if (artworkGeneration != generation) return@postDelayed
            visibleScheduled.set(false)
            // Fall back to any attached, current artwork view when the anchor was detached.
            val anchor = root.takeIf { it.isAttachedToWindow } ?: synchronized(artworkViews) {
                artworkViews.keys.firstOrNull { image ->
                    val binding = image.getTag(R.id.catalog_artwork_binding) as? ArtworkBinding
                    image.isAttachedToWindow && binding != null &&
                        currentArtworkBinding(
                            binding.generation,
                            artworkGeneration,
                            binding.viewMarker,
                            image.tag
                        )
                }
            } ?: return@postDelayed
            drainVisibleArtwork(anchor, artworkGeneration)
        }, 150)
    }

    /**
     * Walks up to the view just below android.R.id.content, or to the topmost View when content is
     * not an ancestor. Views sharing this root count as the same screen.
     */
    private fun screenRoot(view: View): View {
        var current = view
        while (true) {
            val parent = current.parent as? View ?: return current
            if (parent.id == android.R.id.content) return current
            current = parent
        }
    }

    /**
     * Watches one binding's view through layout and scroll listeners and feeds
     * CatalogViewportEntry. When update reports a newly counted entry, a visible-artwork drain is
     * scheduled. It stops for good once the binding is no longer current.
     */
    private fun watchArtworkVisibility(image: ImageView, binding: ArtworkBinding) {
        val state = CatalogViewportEntry()
        val visible = Rect()
        var finished = false
        var attachment: View.OnAttachStateChangeListener? = null
        var observer: ViewTreeObserver? = null
        var layout: ViewTreeObserver.OnGlobalLayoutListener? = null
        var scroll: ViewTreeObserver.OnScrollChangedListener? = null
        fun removeObservers() {
            observer?.takeIf(ViewTreeObserver::isAlive)?.let { alive ->
                layout?.let(alive::removeOnGlobalLayoutListener)
                scroll?.let(alive::removeOnScrollChangedListener)
            }
            observer = null
        }
        fun stop() {
            if (finished) return
            finished = true
            state.cancel()
            removeObservers()
            attachment?.let(image::removeOnAttachStateChangeListener)
            binding.stopVisibilityWatch = null
        }
        fun changed() {
            if (finished) return
            // The identity check catches a view that was rebound to a different binding.
            val isCurrent = image.getTag(R.id.catalog_artwork_binding) === binding &&
                currentArtworkBinding(
                    binding.generation,
                    generation,
                    binding.viewMarker,
                    image.tag
                )
            if (!isCurrent) {
                stop()
                return
            }
            val added = state.update(
                image.isAttachedToWindow,
                image.isShown,
                image.getGlobalVisibleRect(visible),
                isCurrent
            )
            if (added) scheduleVisibleArtwork(image)
        }
        layout = ViewTreeObserver.OnGlobalLayoutListener { changed() }
        scroll = ViewTreeObserver.OnScrollChangedListener { changed() }
        // recycle calls this to tear the watch down when the view is reused.
        binding.stopVisibilityWatch = { stop() }
        attachment = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                if (finished) return
                binding.attachedOnce = true
                removeObservers()
                observer = image.viewTreeObserver.also { current ->
                    current.addOnGlobalLayoutListener(layout)
                    current.addOnScrollChangedListener(scroll)
                }
                changed()
            }

            override fun onViewDetachedFromWindow(view: View) {
                removeObservers()
                // On detach the entry is reported as not visible.
                state.update(false, false, false, true)
            }
        }
        image.addOnAttachStateChangeListener(attachment)
        if (image.isAttachedToWindow) attachment.onViewAttachedToWindow(image)
    }

    /**
     * Inside lifecycle.advance, every generation captured earlier becomes stale. Only tasks still
     * queued are removed; running tasks finish but fail their generation checks.
     */
    fun clear() {
        lifecycle.advance {
            synchronized(artworkViews) { artworkViews.keys.toList() }.forEach(::recycle)
            synchronized(waitingImageViews) { waitingImageViews.clear() }
            imageWork.toList().forEach {
                if (executor.remove(it)) imageWork.remove(it)
            }
            visibleExecutor.queue.clear()
            visibleBudget.cancel()
            visibleScheduled.set(false)
            visibleRoot.clear()
            cache.evictAll()
            retries.clear()
        }
    }

    /**
     * Prefers artwork already stored by CatalogApiClient for the item. A null item clears the
     * binding and shows only the placeholder.
     */
    fun loadItem(
        item: CatalogItem?,
        token: String,
        view: ImageView,
        fillParent: Boolean = false,
        dimension: Int = 1024,
        backdrop: Boolean = false,
        cached: Bitmap? = null,
        update: ((CatalogItem) -> Unit)? = null,
        onLoaded: (() -> Unit)? = null
    ) {
        recycle(view)
        val stored = item?.let { value ->
            CatalogApiClient.cachedArtwork(token, value, backdrop)
        } ?: item
        val candidates = catalogPresentationImages(stored, backdrop)
        val binding = stored?.let {
            ArtworkBinding(
                item = it,
                token = token,
                transparent = fillParent,
                dimension = dimension,
                backdrop = backdrop,
                onLoaded = onLoaded,
                onPresentationUpdated = update,
                key = catalogImageCacheKey(candidates, dimension.coerceIn(128, 1536)),
                generation = generation
            )
        }
        view.setTag(R.id.catalog_artwork_binding, binding)
        synchronized(artworkViews) {
            if (binding == null) artworkViews.remove(view) else artworkViews[view] = Unit
        }
        loadCandidates(
            candidates,
            stored?.id.orEmpty(),
            stored?.kind ?: "other",
            view,
            fillParent,
            dimension,
            cached,
            onLoaded
        )
        // With no candidates, the view tag is set to the binding's viewMarker, which is what
        // currentArtworkBinding compares with the tag.
        binding?.takeIf { candidates.isEmpty() }?.let { view.setTag(it.viewMarker) }
        binding?.let {
            publishCatalogPresentation(
                it.item,
                currentArtworkBinding(
                    it.generation,
                    generation,
                    it.viewMarker,
                    view.tag
                ),
                it.onPresentationUpdated
            )
        }
        // Visibility watching is only set up for "vod" and "series" items whose id contains no
        // ':'.
        binding?.takeIf { it.item.kind in listOf("vod", "series") && ':' !in it.item.id }
            ?.let { watchArtworkVisibility(view, it) }
    }

    /**
     * Does nothing on heaps above 201,326,592 bytes (192 MiB). Otherwise it drops bindings of
     * views that were attached once and are now detached, and removes queued tasks whose views are
     * gone or detached.
     */
    fun reclaimDetachedArtwork() {
        if (Runtime.getRuntime().maxMemory() > 201_326_592L) return
        val detached = synchronized(artworkViews) { artworkViews.keys.toList() }.filter { image ->
            val binding = image.getTag(R.id.catalog_artwork_binding) as? ArtworkBinding
            binding?.attachedOnce == true && !image.isAttachedToWindow
        }.toMutableSet()
        imageWork.toList().forEach { task ->
            val image = task.view.get()
            if (image != null && image.isAttachedToWindow) return@forEach
            if (executor.remove(task)) imageWork.remove(task)
            // Only a view still bound to this task's key and binding is recycled; a view rebound
            // since then keeps its new load.
            if (image != null && task.current(image)) detached += image
        }
        detached.forEach { image ->
            recycle(image)
            image.setImageDrawable(null)
        }
        // The cache is trimmed to a freshly computed budget.
        cache.trimToSize(catalogBitmapCacheBudgetBytes(Runtime.getRuntime().maxMemory()))
    }

    /**
     * Stops the visibility watch and clears both tags, so any pending work for this view fails its
     * tag check.
     */
    fun recycle(view: ImageView) {
        (view.getTag(R.id.catalog_artwork_binding) as? ArtworkBinding)?.stopVisibilityWatch?.invoke()
        view.setTag(R.id.catalog_artwork_binding, null)
        view.tag = null
        synchronized(artworkViews) { artworkViews.remove(view) }
    }

    /**
     * Unsubscribing first keeps artwork updates from rebinding views while clear() runs;
     * shutdownNow then interrupts running tasks.
     */
    fun shutdown() {
        stopArtworkUpdates()
        clear()
        executor.shutdownNow()
        visibleExecutor.shutdownNow()
    }

    /**
     * Everything needed to reload a view's artwork. viewMarker defaults to key, so a view tagged
     * with that key matches; a null key gets a unique object. The checks compare bindings with ===
     * rather than with data-class equality.
     */
    data class ArtworkBinding(
        val item: CatalogItem,
        val token: String,
        val transparent: Boolean,
        val dimension: Int,
        val backdrop: Boolean,
        val onLoaded: (() -> Unit)?,
        val onPresentationUpdated: ((CatalogItem) -> Unit)?,
        val key: String?,
        val generation: Long,
        val viewMarker: Any = key ?: Any(),
        var stopVisibilityWatch: (() -> Unit)? = null,
        var attachedOnce: Boolean = false
    )

    /**
     * Holds its view weakly, so a queued task does not keep the view alive. current() tells
     * whether the view still shows this task's key and binding.
     */
    class ImageWork(
        view: ImageView,
        val binding: Any?,
        val key: String,
        private val work: () -> Unit
    ) : Runnable {
        val view = WeakReference(view)

        fun current(target: ImageView): Boolean =
            target.tag == key && (
                binding == null || target.getTag(R.id.catalog_artwork_binding) === binding
            )

        override fun run() = work()
    }
}
