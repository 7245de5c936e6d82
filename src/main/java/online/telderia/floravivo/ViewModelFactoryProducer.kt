/*
 * Returns a supplier that reads the activity's default view model factory each time it is invoked.
 */
package online.telderia.floravivo

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

fun viewModelFactoryProducer(activity: ComponentActivity): () -> ViewModelProvider.Factory =
    { activity.defaultViewModelProviderFactory }
