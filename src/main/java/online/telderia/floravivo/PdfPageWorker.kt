/*
 * Runs the open, render and close callbacks for a generic document on one daemon thread and hands
 * results back through dispatchResult. The request counter, guarded by gate, works as a ticket:
 * each render or cancel moves it on, so only the newest live request publishes, and any stale
 * result goes to releaseResult. open runs at most once. close marks the worker disposed and queues
 * the close behind pending work.
 */
package online.telderia.floravivo

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class PdfPageWorker<D, R>(
    private val openDocument: () -> D?,
    private val pageCount: (D) -> Int?,
    private val renderPage: (D, Int) -> R?,
    private val closeDocument: (D) -> Unit,
    private val releaseResult: (R) -> Unit,
    private val dispatchResult: (() -> Unit) -> Unit,
) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "flora-pdf-document").apply { isDaemon = true }
    }
    private val gate = Any()
    private var document: D? = null
    private var started = false
    private var disposed = false
    private var request = 0L

    fun open(publish: (Int?) -> Unit): Unit = synchronized(gate) {
        if (disposed || started) return
        started = true
        executor.execute {
            val opened = runCatching { openDocument() }.getOrNull()
            val count = opened?.let { runCatching { pageCount(it) }.getOrNull() }
            // When opening or counting fails, or the count is not positive, the document is closed
            // and dropped. publish still receives that count, which may be null.
            if (count == null || count <= 0) {
                opened?.let { runCatching { closeDocument(it) } }
                document = null
            } else document = opened
            // If dispatching fails, the worker closes itself.
            runCatching { dispatchResult { synchronized(gate) { if (!disposed) publish(count) } } }
                .onFailure { close() }
        }
    }

    fun render(index: Int, publish: (R?) -> Unit): () -> Unit {
        val ticket: Long
        synchronized(gate) {
            if (disposed) return {}
            request += 1L
            ticket = request
            executor.execute {
                // Checked before rendering to skip superseded work, and again after rendering to
                // release a result that no one will take.
                if (!current(ticket)) return@execute
                val bitmap = runCatching {
                    document?.let { renderPage(it, index) }
                }.getOrNull()
                if (!current(ticket)) {
                    bitmap?.let(releaseResult)
                    return@execute
                }
                runCatching {
                    dispatchResult {
                        var delivered = false
                        synchronized(gate) {
                            // Checked again on the dispatch side, because a newer render, a cancel
                            // or close may have come in meanwhile.
                            if (!disposed && request == ticket) {
                                publish(bitmap)
                                delivered = true
                            }
                        }
                        if (!delivered) bitmap?.let(releaseResult)
                    }
                }.onFailure { bitmap?.let(releaseResult) }
            }
        }
        // The returned canceller moves the counter on only while this ticket is still the newest,
        // so it cannot cancel a later request.
        return { synchronized(gate) { if (request == ticket) request += 1L } }
    }

    private fun current(ticket: Long): Boolean = synchronized(gate) { !disposed && request == ticket }

    fun close(): Unit = synchronized(gate) {
        if (disposed) return
        disposed = true
        request += 1L
        // The close runs on the executor so it comes after any queued render that uses the
        // document. shutdown sits in finally, so it runs even if closeDocument throws.
        executor.execute {
            val current = document
            document = null
            try { current?.let(closeDocument) } finally { executor.shutdown() }
        }
    }
}
