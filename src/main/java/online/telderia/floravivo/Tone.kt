/*
 * Declares three tone levels, OK, WARN and MUTED, carrying no data.
 */
package online.telderia.floravivo

enum class Tone { OK, WARN, MUTED }
