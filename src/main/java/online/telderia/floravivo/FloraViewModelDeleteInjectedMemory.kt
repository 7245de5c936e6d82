/*
 * Deletes a file and returns whether File.delete reported success.
 */
package online.telderia.floravivo

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deleteInjectedMemory(f: File): Boolean {
    return f.delete()
}
