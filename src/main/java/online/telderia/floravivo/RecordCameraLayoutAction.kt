/*
 * Exposes the view model's recordCameraLayout as a function taking an edge and an Int.
 */
package online.telderia.floravivo

fun recordCameraLayoutAction(viewModel: FloraViewModel): (CameraMount.Edge, Int) -> Unit =
    viewModel::recordCameraLayout
