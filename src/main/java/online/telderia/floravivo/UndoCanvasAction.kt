/*
 * Exposes the view model's undoCanvas as a no-argument callback.
 */
package online.telderia.floravivo

fun undoCanvasAction(viewModel: FloraViewModel): () -> Unit = viewModel::undoCanvas
