package online.telderia.floravivo.byok

// Pure brain resolution.
object BrainRouter {
    fun resolve(cfg: BrainConfigStore, hub: HubBrain, direct: DirectBrain): Brain =
        resolveBy(cfg.directReady(), hub, direct)

    // Pure core — only a plain Boolean in, no Android types.
    fun resolveBy(directReady: Boolean, hub: Brain, direct: Brain): Brain =
        if (directReady) direct else hub
}
