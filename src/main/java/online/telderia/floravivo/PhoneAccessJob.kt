package online.telderia.floravivo

import java.util.concurrent.CancellationException

import online.telderia.floravivo.phonedata.AccessKind
import online.telderia.floravivo.phonedata.PhoneDataController

/**
 * Carries out a phone data access once the permission result is known and delivers the reply.
 * On any failure other than cancellation a fallback reply is spoken instead.
 */
internal class PhoneAccessJob(
    private val model: FloraViewModel,
    private val kind: AccessKind,
    private val allowed: Boolean,
) {

    suspend fun run() {
        val reply = try {
            model.phoneData.accessResult(kind, allowed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Say it could not be done rather than stay silent.
            PhoneDataController.Reply.Say("I could not do that just now.")
        }
        // A null reply means nothing is delivered.
        if (reply != null) model.deliverPhoneData(reply)
    }
}
