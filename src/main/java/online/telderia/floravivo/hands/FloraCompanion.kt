package online.telderia.floravivo.hands

import online.telderia.floravivo.FacePack
import online.telderia.floravivo.navigation.MapsTripSession

/** Bridges the companion to the activity that currently owns it. */
object FloraCompanion {
    data class State(
        val visible: Boolean,
        val listening: Boolean,
        val busy: Boolean,
        val speaking: Boolean,
        /** The face pack in use; `DEFAULT` when none is set. */
        val facePack: FacePack = FacePack.DEFAULT,
        /** The accent colour resolved by the activity. */
        val accent: Long = 0xFF_34_E0_E8L,
        /** A live trip card; null when no trip. */
        val tripCard: MapsTripSession.Card? = null,
        /** Set while dictated speech is pending review in the activity. */
        val showStop: Boolean = false,
    ) {
        val label: String
            get() = when {
                showStop -> "Review speech in Flora"
                listening -> "Listening"
                speaking -> "Speaking"
                busy -> "Thinking"
                else -> "Tap Talk"
            }
    }

    private data class Binding(
        val owner: Any,
        val state: () -> State,
        val talk: () -> Unit,
        val stop: () -> Unit,
        val full: () -> Unit,
        /** Switches to the next face; defaults to a no-op. */
        val nextFace: () -> Unit,
    )

    /**
     * Only one owner is held; bind silently replaces any previous one.
     */
    private var binding: Binding? = null

    fun bind(
        owner: Any,
        state: () -> State,
        talk: () -> Unit,
        stop: () -> Unit,
        full: () -> Unit,
        nextFace: () -> Unit = {},
    ) {
        binding = Binding(owner, state, talk, stop, full, nextFace)
        // Refreshes right away so the companion shows the new owner's state.
        refresh()
    }

    fun unbind(owner: Any) {
        // Identity check: a stale owner unbinding after another has bound leaves the newer binding
        // in place.
        if (binding?.owner === owner) {
            binding = null
            refresh()
        }
    }

    /**
     * Null when nothing is bound; the commands below do nothing then.
     */
    fun state(): State? = binding?.state?.invoke()

    fun talk() {
        binding?.talk?.invoke()
    }

    fun stop() {
        binding?.stop?.invoke()
    }

    fun full() {
        binding?.full?.invoke()
    }

    fun nextFace() {
        binding?.nextFace?.invoke()
    }

    fun refresh() {
        FloraHands.instance?.refreshCompanion()
    }

    fun beginInstallerConsent(installerPackage: String?) {
        FloraHands.instance?.beginInstallerConsent(installerPackage)
    }

    fun finishInstallerConsentLaunch() {
        FloraHands.instance?.finishInstallerConsentLaunch()
    }

    /** Wanted only when notifications are granted, when switched on and Flora is not already on screen. */
    fun wanted(notificationsGranted: Boolean, enabled: Boolean, appVisible: Boolean): Boolean =
        notificationsGranted && enabled && !appVisible
}
