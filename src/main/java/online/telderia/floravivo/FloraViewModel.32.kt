package online.telderia.floravivo

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Holds the Application context, which outlives activities, so no Activity is retained.
 */
class FloraViewModel(application: Application) : AndroidViewModel(application)
