package online.telderia.floravivo

import androidx.compose.ui.semantics.SemanticsProperties

/**
 * What is up over the main screen prints after a step: a sheet there (the report sheet) as printSheet prints the setup
 * sheet, from its heading's column, then a dialog as `dialog:` lines.
 */
fun FloraDriver.printOverScreen() {
    printSheet(root().semanticsOwner.rootSemanticsNode.all().firstOrNull { it.config.contains(SemanticsProperties.Heading) }?.parent)
    printDialog()
}
