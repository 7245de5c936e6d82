package online.telderia.floravivo.byok

/** The "Enable direct" gate: a key can enable direct mode once it has tested
 *  ok, or when the brain mode is already direct. */
object DirectEnableGate {
    /**
     * Without a key this is never true. A direct brain mode lets an untested key through.
     */
    fun canEnableDirect(hasKey: Boolean, keyTestedOk: Boolean, brainModeDirect: Boolean): Boolean =
        hasKey && (keyTestedOk || brainModeDirect)
}
