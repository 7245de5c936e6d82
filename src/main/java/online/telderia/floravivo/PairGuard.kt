package online.telderia.floravivo

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import online.telderia.floravivo.guard.GuardClient

/** Pairs with the guard server from the entered server and code, naming this device by its model. */
fun pairGuard(
    ctx: Context,
    server: MutableState<String>,
    code: MutableState<String>,
): Result<GuardClient.Companion.PairResult> {
    // Server and code are read once at call time, and Build.MODEL names this device.
    return GuardClient.pair(ctx, server.value, code.value, Build.MODEL)
}
