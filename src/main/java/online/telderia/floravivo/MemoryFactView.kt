package online.telderia.floravivo

/** One saved memory fact as the memory screen lists it. */
data class MemoryFactView(val id: String, val text: String)
