/*
 * Keeps at most one live background run, together with the HTTP calls it owns, so that stopping
 * cancels both the job and its in-flight calls. start creates a lazily started job on
 * Dispatchers.IO, records it as current and adds a completion hook that clears and releases it.
 * stop clears and retires whatever is current. All state is read and changed under one lock, and
 * effect and own let callers act only while their run is still current.
 */
package online.telderia.floravivo.guard

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Call

class GuardClientLifecycle {
  private val lock = Any()
  private var current: Run? = null

  class Run {
    lateinit var job: Job
    val calls = mutableSetOf<Call>()
  }

  // Runs block under the lock only while run is still the live run.
  fun <T> effect(run: Run, block: () -> T): T = synchronized(lock) {
    if (!isCurrent(run)) throw CancellationException("Guard client stopped")
    block()
  }

  fun start(scope: CoroutineScope, onStart: () -> Unit, onRelease: () -> Unit, block: suspend (CoroutineScope, Run) -> Unit): Run? = synchronized(lock) {
    // Returns null and changes nothing while the recorded job is neither cancelled nor completed.
    // A finished or cancelled leftover is retired and released first.
    if (current?.job?.let { !it.isCancelled && !it.isCompleted } == true) return@synchronized null
    current?.let {
      retire(it)
      onRelease()
    }
    val run = Run()
    run.job = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
      block(this, run)
    }
    // If the scope is already cancelled, the new job starts out cancelled, so nothing is recorded.
    if (run.job.isCancelled) return@synchronized null
    current = run
    onStart()
    run.job.invokeOnCompletion {
      synchronized(lock) {
        // The identity check stops a late completion from clearing or releasing a run that
        // replaced this one.
        if (current !== run) return@invokeOnCompletion
        current = null
        retire(run)
        onRelease()
      }
    }
    run
  }

  fun stop(onRelease: () -> Unit) = synchronized(lock) {
    val run = current
    current = null
    run?.let(::retire)
    onRelease()
  }

  private fun retire(run: Run) {
    run.job.cancel()
    // Iterates over a copy, because the lock is reentrant and a forget on this thread could change
    // the set mid-loop.
    run.calls.toList().forEach(Call::cancel)
    run.calls.clear()
  }

  fun own(run: Run, call: Call) {
    effect(run) { run.calls += call }
  }
  fun forget(run: Run, call: Call) = synchronized(lock) { run.calls -= call }
  fun isCurrent(run: Run): Boolean = synchronized(lock) {
    current === run && !run.job.isCancelled && !run.job.isCompleted
  }
  fun currentRun(): Run? = synchronized(lock) { current?.takeIf(::isCurrent) }
  fun <T> withCurrentRun(block: (Run?) -> T): T = synchronized(lock) { block(current?.takeIf(::isCurrent)) }
}
