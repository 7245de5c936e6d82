/*
 * Exposes the view model's reviewLiveTask as a no-argument callback.
 */
package online.telderia.floravivo

fun reviewLiveTaskAction(viewModel: FloraViewModel): () -> Unit = viewModel::reviewLiveTask
