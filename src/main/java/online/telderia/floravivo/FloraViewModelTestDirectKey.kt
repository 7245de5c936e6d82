package online.telderia.floravivo

import online.telderia.floravivo.byok.CloudProvider

/**
 * On-this-phone connection test. Runs one separate test per key so a multi-cloud user can see
 * WHICH key works and which does not. A test that returns no result ends the run silently, and
 * so does a receipt that is no longer current once all tests are done.
 * Status is sanitized to a short green line ("Works (Fast)" → "works").
 */
internal suspend fun FloraViewModel.testDirectKey(
    providers: List<CloudProvider>,
    receipts: Map<CloudProvider, VoiceKeyLoadGate.Receipt>,
    cb: (Boolean, String) -> Unit,
) {
    // Every provider must have an entry in receipts; getValue throws NoSuchElementException
    // otherwise.
    val parts = mutableListOf<String>(); var anyOk = false
    for (p in providers) {
        // A null test result returns at once, so cb is never called for this run.
        val ok = runProviderTest(p, receipts.getValue(p)) ?: return; anyOk = anyOk || ok
        val s = providerStatus[p.id].orEmpty()
        parts += "${p.label}: ${if (s.startsWith("Works")) "works" else s}"
    }
    // a key changed while the tests ran — these results no longer apply
    if (receipts.any { (provider, receipt) -> !providerTestCurrent(provider, receipt) }) return
    refreshBrainUi()
    cb(anyOk, parts.joinToString("\n"))
}
