/*
 * Exposes the view model's editLiveTaskDraft as a function taking a Long and a String.
 */
package online.telderia.floravivo

fun editLiveTaskDraftAction(viewModel: FloraViewModel): (Long, String) -> Unit = viewModel::editLiveTaskDraft
