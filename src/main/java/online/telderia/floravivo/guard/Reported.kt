package online.telderia.floravivo.guard

// Outcome of a location report: a status and detail, plus an optional position with accuracy and fix time.
data class Reported(val status: String, val detail: String,
                    val lat: Double? = null, val lng: Double? = null, val acc: Double? = null, val fixTime: Long? = null)
