package online.telderia.floravivo

import online.telderia.floravivo.face.FaceProfileEpoch
import online.telderia.floravivo.face.FaceStore

/** User-facing face deletion actions. */
object FaceDeletion {
    /**
     * Forget a named face inside an epoch reset. Missing or owner faces are
     * left alone; the face is checked again inside the reset.
     */
    fun forgetNamed(store: FaceStore, epoch: FaceProfileEpoch, key: String) {
        val person = store.get(key) ?: return
        if (person.isOwner) return
        epoch.reset {
            // Re-read inside the reset because the face may have gone or become the owner since
            // the first check.
            val current = store.get(key)
            if (current != null && !current.isOwner) {
                store.forget(current.displayName)
            }
        }
    }

    /** Report a failed delete to the caller instead of reporting success. */
    fun <T> perform(
        available: T?,
        delete: (T) -> Unit,
        removed: (T) -> Boolean,
    ): Boolean {
        if (available == null) return false
        return try {
            delete(available)
            // Finishing delete without throwing isn't success; removed decides the result.
            removed(available)
        } catch (e: Exception) {
            false
        }
    }
}
