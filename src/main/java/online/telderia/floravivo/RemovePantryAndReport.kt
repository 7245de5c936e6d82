/*
 * Removes a pantry item through the view model and turns the result into a message, an error flag
 * and a refreshed pantry list. All four result cases are handled, and the list is reloaded after
 * every one of them.
 */
package online.telderia.floravivo

import androidx.compose.runtime.MutableState
import online.telderia.floravivo.pantry.PantryItem
import online.telderia.floravivo.pantry.PantryStore

internal suspend fun removePantryAndReport(
    vm: FloraViewModel,
    item: String,
    msgErr: MutableState<Boolean>,
    msg: MutableState<String>,
    pantry: MutableState<List<PantryItem>>,
) {
    when (val result = vm.removePantryItem(item)) {
        is PantryStore.RemoveResult.Removed -> {
            msgErr.value = false
            msg.value = "Removed " + result.name
        }
        // An item that is already missing counts as success, so the error flag stays false.
        PantryStore.RemoveResult.NotFound -> {
            msgErr.value = false
            msg.value = item + " was already gone"
        }
        is PantryStore.RemoveResult.Unclear -> {
            msgErr.value = true
            msg.value =
                "Nothing was removed — " + item + " matches " +
                    result.names.take(3).joinToString(" and ") + ". Remove the one you mean."
        }
        PantryStore.RemoveResult.NotSaved -> {
            msgErr.value = true
            msg.value =
                "Couldn’t remove " + item +
                    " on this phone — it is still in the cupboard. Try again."
        }
    }
    // Reloaded last so the list reflects whatever the removal did.
    pantry.value = vm.pantryList()
}
