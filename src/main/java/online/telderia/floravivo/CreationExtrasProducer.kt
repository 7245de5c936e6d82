/*
 * Builds a creation extras supplier that uses the caller's producer, or the activity's default
 * extras when the producer is null or returns null.
 */
package online.telderia.floravivo

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

fun creationExtrasProducer(
    extrasProducer: (() -> CreationExtras?)?,
    activity: ComponentActivity,
): () -> CreationExtras =
    { extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras }
