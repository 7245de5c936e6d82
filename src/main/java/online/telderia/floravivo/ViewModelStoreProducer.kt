/*
 * Returns a supplier that reads the activity's view model store when invoked.
 */
package online.telderia.floravivo

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

fun viewModelStoreProducer(activity: ComponentActivity): () -> ViewModelStore =
    { activity.viewModelStore }
