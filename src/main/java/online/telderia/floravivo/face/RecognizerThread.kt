package online.telderia.floravivo.face

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Recognizer that owns its work on one dedicated, named single daemon thread.
 * [blocking] runs synchronous work on that thread (re-entrancy safe);
 * [exclusive] is the coroutine counterpart that runs on the thread and holds
 * a mutex, so only one block touches the recognizer at any instant. [close]
 * rejects exclusive work still waiting for the mutex, runs the final release
 * on that same thread once in-flight work ends, and never hangs a caller that
 * is itself on the recognizer thread.
 */
internal class RecognizerThread(
    name: String = "flora-face-recognizer",
) {
    private val owned = AtomicReference<Thread?>()
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, name).apply {
                // A daemon worker never keeps the JVM alive on its own.
                isDaemon = true
                // The reference is captured when the thread is created, so isCurrent can recognise
                // the worker from its first task onward.
                owned.set(this)
            }
        }
    private val dispatcher = executor.asCoroutineDispatcher()
    private val mutex = Mutex()
    private val closing = AtomicBoolean(false)

    fun isCurrent(): Boolean = Thread.currentThread() === owned.get()

    fun <T> blocking(block: () -> T): T =
        if (isCurrent()) {
            block()
        } else {
            try {
                executor.submit(Callable { block() }).get()
            } catch (e: ExecutionException) {
                // Rethrow the block's own exception rather than the executor's wrapper.
                throw e.cause ?: e
            }
        }

    suspend fun <T> exclusive(block: suspend () -> T): T {
        if (closing.get()) throw Closed()
        return withContext(dispatcher) {
            mutex.withLock {
                // Checked again because close may have begun while this block waited for the
                // mutex.
                if (closing.get()) throw Closed()
                block()
            }
        }
    }

    /**
     * Tear the worker down once it quiesces. The [last] block and the
     * executor shutdown are scheduled on the worker thread, after any
     * in-flight exclusive work, with the mutex held. A caller on another
     * thread waits for that at most [timeoutMs]; a caller that is itself on
     * the worker returns at once instead of waiting on itself.
     */
    fun close(
        timeoutMs: Long,
        last: () -> Unit,
    ) {
        // Only the first close does any work; later calls return at once.
        if (!closing.compareAndSet(false, true)) return
        val teardown =
            CoroutineScope(dispatcher).launch {
                try {
                    mutex.withLock {
                        // A failing release is swallowed so shutdown still runs.
                        runCatching { last() }
                    }
                } finally {
                    executor.shutdown()
                }
            }
        // Joining here would deadlock, because the teardown needs this thread.
        if (isCurrent()) return
        // On timeout the teardown keeps running in the background; the caller just stops waiting.
        runCatching {
            runBlocking {
                withTimeoutOrNull(timeoutMs) { teardown.join() }
            }
        }
    }

    class Closed : CancellationException("face recognizer closed")
}
