/*
 * Exposes the view model's addCanvasStroke as a function value taking a list of point pairs and an
 * Int.
 */
package online.telderia.floravivo

fun addCanvasStrokeAction(viewModel: FloraViewModel): (List<Pair<Float, Float>>, Int) -> Unit =
    viewModel::addCanvasStroke
