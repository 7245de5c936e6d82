/*
 * Forwards to the main activity on first creation, but only while the app is the selected voice
 * service. It shows a toast otherwise, or if the launch fails, and finishes itself in every case.
 */
package online.telderia.floravivo.assistant

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

class AssistantEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipping this when state is restored keeps a recreated instance from launching the main
        // activity again.
        if (savedInstanceState == null) {
            val selected = AssistantSetup.state(this).selectedVoiceService == true
            if (selected) {
                runCatching {
                    startActivity(AssistantRequests.mainIntent(this, intent))
                }.onFailure {
                    Toast.makeText(
                        this,
                        "Flora could not open. Please use its launcher icon.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } else {
                Toast.makeText(
                    this,
                    "Flora is no longer the selected assistant. Please open it from your launcher.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        finish()
    }
}
