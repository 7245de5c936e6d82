package online.telderia.floravivo

import androidx.compose.foundation.lazy.LazyListState

/**
 * Snap a [LazyListState] to the top only when it isn't already there.
 */
internal suspend fun scrollToTopIfNeeded(listState: LazyListState) {
    // Index 0 with a partial offset still counts as scrolled.
    if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) {
        listState.scrollToItem(0)
    }
}
