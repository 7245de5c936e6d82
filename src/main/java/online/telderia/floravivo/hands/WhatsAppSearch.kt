package online.telderia.floravivo.hands

import android.app.Application
import kotlinx.coroutines.delay
import online.telderia.floravivo.FloraViewModel
import online.telderia.floravivo.Mood

private const val WHATSAPP = "com.whatsapp"

/**
 * Searches WhatsApp's own message history for [query] (or, with no query, reads the visible chat
 * list) through Flora's hands: opens WhatsApp, types into its search box, reads the visible
 * matches, returns to Flora and says what was seen. Nothing is sent or marked read.
 */
internal suspend fun whatsAppSearch(app: Application, hands: FloraHands, query: String?, vm: FloraViewModel) {
    val line = if (!PhoneActions.openApp(app, WHATSAPP) || !waitFor { hands.activePackage() == WHATSAPP }) {
        "I couldn't open WhatsApp on this phone."
    } else {
        delay(1_000L)
        val typed = query == null || run {
            val search = hands.inspectControl("search")?.takeIf { !it.needsConfirmation }?.label
            search != null && hands.tap("search", search) != null &&
                waitFor { hands.type(query) == FloraHands.TypeResult.TYPED }
        }
        delay(1_500L)
        val (screen, where) = hands.readScreen()
        PhoneActions.openApp(app, app.packageName)
        vm.convLog.event("hands", "whatsapp query=${query != null} typed=$typed where=$where chars=${screen.length}")
        when {
            !typed -> "I opened WhatsApp but couldn't use its search box."
            where != WHATSAPP || screen.isBlank() -> "I couldn't read anything in WhatsApp."
            query == null -> "Your WhatsApp chats show: " + HandsMatch.spokenScreen(screen)
            else -> "WhatsApp's search for \"${query.take(40)}\" shows: " + HandsMatch.spokenScreen(screen)
        }
    }
    vm.pushFlora(line, localOnly = true)
    vm.update { it.copy(mood = Mood.IDLE, status = "Speaking...", floraLine = line) }
    vm.voice.speak(line, localOnly = true)
}

/** Polls [ok] for up to five seconds. */
private suspend fun waitFor(ok: () -> Boolean): Boolean {
    repeat(10) {
        if (ok()) return true
        delay(500L)
    }
    return false
}
