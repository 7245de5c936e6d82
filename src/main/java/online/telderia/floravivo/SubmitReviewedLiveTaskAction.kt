/*
 * Exposes the view model's submitReviewedLiveTask as a function taking a Long and a String.
 */
package online.telderia.floravivo

fun submitReviewedLiveTaskAction(viewModel: FloraViewModel): (Long, String) -> Unit =
    viewModel::submitReviewedLiveTask
