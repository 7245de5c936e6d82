package online.telderia.floravivo

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Runs a ChatGPT device-code sign-in: shows the code, polls until it completes or the 15-minute window
 * runs out, then stores the tokens and verifies the provider with a live test.
 *
 * The sign-in ends silently as soon as it is no longer the current one ([isCurrentSignIn]), before the
 * save, test and status effects.
 */
internal suspend fun FloraViewModel.runChatGptSignIn(
    onCode: (userCode: String, verifyUrl: String) -> Unit,
    onEnd: (ok: Boolean, message: String) -> Unit,
    provider: online.telderia.floravivo.byok.CloudProvider,
    job: Ref.ObjectRef<kotlinx.coroutines.Job>,
    receipt: VoiceKeyLoadGate.Receipt
) {
    suspend fun FloraViewModel.finishSignedIn(
        poll: online.telderia.floravivo.byok.ChatGptAuth.Poll
    ) {
        when (poll) {
            // Handled by the polling loop.
            is online.telderia.floravivo.byok.ChatGptAuth.Poll.Pending -> Unit
            is online.telderia.floravivo.byok.ChatGptAuth.Poll.Failed -> {
                onEnd(false, "Sign-in failed (${poll.why})")
                return
            }
            is online.telderia.floravivo.byok.ChatGptAuth.Poll.Done -> {
                // Store the encoded tokens in the ChatGPT token store.
                if (!brainConfig.chatGptTokenStore().save(poll.tokens.encode())) {
                    // Not stored: report it and let the user retry.
                    onEnd(false, "Signed in, but this phone couldn’t store it safely. Try again.")
                    return
                }
                // Drop the previous provider result and conversation before testing the new sign-in.
                forgetProviderOk(provider)
                directBrain.resetConversation()
                refreshBrainUi()
                // Exercise the new sign-in with a provider test before reporting success.
                val exerciseReceipt = beginProviderTest(provider)
                // A null test result ends the sign-in without calling onEnd.
                val ok = runProviderTest(provider, exerciseReceipt) ?: return
                // A replaced sign-in must not touch the UI state.
                if (chatGptSignInJob !== job.element) return
                if (ok) update { it.copy(keyTestedOk = true) }
                refreshBrainUi()
                val msg = providerStatus[provider.id] ?: ""
                // A failed test still reports the stored sign-in as "Signed in. " plus the status,
                // which may be empty.
                onEnd(ok, if (ok) msg else "Signed in. $msg")
            }
        }
    }

    val auth = online.telderia.floravivo.byok.ChatGptAuth()
    val code = withContext(Dispatchers.IO) { auth.requestCode() }.getOrElse {
        // A replaced sign-in ends without calling onEnd, even when the code request fails.
        if (!isCurrentSignIn(job, provider, receipt)) return@runChatGptSignIn
        onEnd(false, if (it.message == "not available") "ChatGPT device sign-in is not available for this account"
        else "Couldn’t reach ChatGPT — check the connection")
        return@runChatGptSignIn
    }
    if (!isCurrentSignIn(job, provider, receipt)) return@runChatGptSignIn
    onCode(code.userCode, code.verifyUrl)

    // 15 * 60_000L = 900,000 ms, counted from when the code was shown.
    val deadline = Clocks.elapsed() + 15 * 60_000L
    while (Clocks.elapsed() < deadline) {
        // Waits before each poll, so the first poll comes one interval after the code; intervalSec
        // 5 gives 5,000 ms.
        delay(code.intervalSec * 1000L)
        if (!isCurrentSignIn(job, provider, receipt)) return@runChatGptSignIn
        val poll = withContext(Dispatchers.IO) { auth.poll(code) }
        // A discarded owner may have returned from blocking I/O after its replacement started. Abort
        // cooperatively before the state/credential mutations below.
        currentCoroutineContext().ensureActive()
        if (!isCurrentSignIn(job, provider, receipt)) return@runChatGptSignIn
        when (poll) {
            is online.telderia.floravivo.byok.ChatGptAuth.Poll.Pending -> Unit
            is online.telderia.floravivo.byok.ChatGptAuth.Poll.Failed,
            is online.telderia.floravivo.byok.ChatGptAuth.Poll.Done -> {
                finishSignedIn(poll)
                return@runChatGptSignIn
            }
        }
    }
    // Timeout is reported only when this sign-in is still the current one.
    if (isCurrentSignIn(job, provider, receipt)) onEnd(false, "The code ran out. Start again.")
}

private fun FloraViewModel.isCurrentSignIn(
    job: Ref.ObjectRef<kotlinx.coroutines.Job>,
    provider: online.telderia.floravivo.byok.CloudProvider,
    receipt: VoiceKeyLoadGate.Receipt
): Boolean {
    // Current only while this job is still the registered one, still active, and its provider test
    // receipt is still current.
    return chatGptSignInJob === job.element &&
        job.element.isActive &&
        providerTestCurrent(provider, receipt)
}
