/*
 * Exposes the view model's clearCanvas as a no-argument callback.
 */
package online.telderia.floravivo

fun clearCanvasAction(viewModel: FloraViewModel): () -> Unit = viewModel::clearCanvas
