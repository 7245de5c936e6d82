/*
 * Holds two reusable row-scoped button labels: a "Not now" text in Kit.text colour and a
 * default-coloured "Allow" text.
 */
package online.telderia.floravivo.hands

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import online.telderia.floravivo.Kit

public object ComposableSingletonsServiceDisclosureScreen {
  internal val notNowLabel: @Composable RowScope.() -> Unit = {
    Text("Not now", color = Kit.text)
  }

  internal val allowLabel: @Composable RowScope.() -> Unit = {
    Text("Allow")
  }
}
