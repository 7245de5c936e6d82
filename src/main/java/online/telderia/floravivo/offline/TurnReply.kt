/*
 * Holds a turn's reply text, its source string and its attribution kind.
 */
package online.telderia.floravivo.offline

data class TurnReply(val text: String, val source: String, val kind: ReplySource.Kind)
