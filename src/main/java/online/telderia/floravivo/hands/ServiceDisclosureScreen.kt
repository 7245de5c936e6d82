/*
 * Shows a full-screen service disclosure and reports the user's choice through two callbacks. The
 * first overload turns a ServiceKind into its text with ServiceDisclosure.of and hands off to the
 * second, which draws the screen. The screen has an opaque backdrop, a scrolling body with the
 * title, intro, sections and note, and a fixed bar holding the Not now and Allow buttons. Not now,
 * Back and Allow are the only exits. Back calls the same onNotNow callback as the Not now button.
 */
package online.telderia.floravivo.hands

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.telderia.floravivo.Kit
import online.telderia.floravivo.hands.ComposableSingletonsServiceDisclosureScreen.allowLabel
import online.telderia.floravivo.hands.ComposableSingletonsServiceDisclosureScreen.notNowLabel

/**
 * The in-app prominent disclosure rendered as a full-screen UI, with explicit
 * status/navigation bar insets and an opaque background.
 */
@Composable
fun ServiceDisclosureScreen(
    kind: ServiceKind,
    onAllow: () -> Unit,
    onNotNow: () -> Unit,
) = ServiceDisclosureScreen(ServiceDisclosure.of(kind), onAllow, onNotNow)

/** Same screen, driven by a [ServiceDisclosure.Text]. */
@Composable
fun ServiceDisclosureScreen(
    text: ServiceDisclosure.Text,
    onAllow: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Back dismisses (declining).
    BackHandler(enabled = true) { onNotNow() }

    // The outer box fills the screen with the opaque Kit.bg colour. Its empty tap detector absorbs
    // taps on bare areas instead of letting them reach whatever is drawn beneath the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Kit.bg)
            .pointerInput(Unit) { detectTapGestures { /* swallow */ } },
        contentAlignment = Alignment.TopStart,
    ) {
        // Insets are applied here rather than on the outer box, so the background runs under the
        // status and navigation bars while the text and buttons stay clear of them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Scrollable body
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The enclosing scroll column has weight(1f), so it gets only the height left
                // after the button bar is measured. Long text therefore scrolls while the buttons
                // stay pinned at the bottom. The title is marked as a heading for accessibility
                // services.
                Text(
                    text = text.title,
                    color = Kit.text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.semantics { heading() },
                )

                // The intro is plain body text with an explicit line height of 22sp at 16sp size.
                Text(
                    text = text.intro,
                    color = Kit.text,
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                )

                // Each section is drawn as its own heading-and-body pair, in list order, with 4dp
                // between its two lines. An empty list draws nothing, so the intro is followed
                // directly by the allow note.
                for (s in text.sections) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Section headings are also marked as headings, which lets screen-reader
                        // users jump from section to section.
                        Text(
                            text = s.heading,
                            color = Kit.cyan,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.semantics { heading() },
                        )
                        Text(
                            text = s.body,
                            color = Kit.text,
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                        )
                    }
                }

                // The allow note is the last item inside the scrolling area, so on a short screen
                // it may only appear after scrolling. It is muted to set it apart from the section
                // text.
                Text(
                    text = text.allowNote,
                    color = Kit.muted,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
            }

            // Button bar — Not now / Allow, side by side
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Kit.surface)
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight(1f), so they split the row width evenly after the 12dp
                // gap and the 22dp side padding. Each keeps a minimum height of 48dp.
                OutlinedButton(
                    onClick = onNotNow,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) { notNowLabel() }
                // Allow sets explicit colours, black on Kit.cyan, while Not now keeps the default
                // outlined style.
                Button(
                    onClick = onAllow,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Kit.cyan, contentColor = Color.Black),
                ) { allowLabel() }
            }
        }
    }
}
