/*
 * Exposes the view model's backToFace as a no-argument callback.
 */
package online.telderia.floravivo

fun backToFaceAction(viewModel: FloraViewModel): () -> Unit = viewModel::backToFace
