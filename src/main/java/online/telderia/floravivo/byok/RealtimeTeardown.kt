/*
 * Runs a close action at most once. The first caller runs it, and other threads block until it
 * finishes, even if it throws. A reentrant call from the owning thread returns false at once
 * instead of waiting on its own latch.
 */
package online.telderia.floravivo.byok

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class RealtimeTeardown {
    private val closing = AtomicBoolean(false)
    private val complete = CountDownLatch(1)
    @Volatile private var owner: Thread? = null
    val closed: Boolean get() = closing.get()

    fun close(action: () -> Unit): Boolean {
        val current = Thread.currentThread()
        if (!closing.compareAndSet(false, true)) {
            if (owner === current) return false
            var interrupted = false
            while (true) {
                try {
                    complete.await()
                    break
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
            // Interrupts during the wait are held back until completion, then the flag is
            // restored.
            if (interrupted) current.interrupt()
            return false
        }
        owner = current
        try {
            action()
        } finally {
            complete.countDown()
        }
        return true
    }
}
