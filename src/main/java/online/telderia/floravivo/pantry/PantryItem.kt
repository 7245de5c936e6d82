package online.telderia.floravivo.pantry

/** One thing in the kitchen pantry. [qty] is free-text ("2 bags", "a splash")
 *  and is optional — an item can be just a name. */
data class PantryItem(
    val name: String,
    val qty: String = "",
)
