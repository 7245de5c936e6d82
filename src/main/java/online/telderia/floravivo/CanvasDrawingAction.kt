/*
 * Exposes the view model's canvasDrawing as a no-argument callback.
 */
package online.telderia.floravivo

fun canvasDrawingAction(viewModel: FloraViewModel): () -> Unit = viewModel::canvasDrawing
