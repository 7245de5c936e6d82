package online.telderia.floravivo.byok

/** A child may expose itself only while the parent lifecycle still owns it. */
internal inline fun realtimePublishIfCurrent(
    lock: Any,
    current: () -> Boolean,
    publish: () -> Unit,
): Boolean = synchronized(lock) {
    // The check and the publish share one lock, so ownership cannot lapse between them.
    if (!current()) return@synchronized false
    publish()
    true
}

/** A constructor that can reenter close is visible before initialization runs. */
internal inline fun <T : Any> realtimeCreatePublished(
    lock: Any,
    create: () -> T,
    publish: (T) -> Unit,
    initialize: (T) -> Unit,
): T {
    check(Thread.holdsLock(lock))
    return create().also { resource ->
        publish(resource)
        // Published first so that a reentrant close can see and release it.
        initialize(resource)
    }
}
