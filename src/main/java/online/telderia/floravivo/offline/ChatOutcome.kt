/*
 * Pairs a chat result with the ReplyOrigin that produced it.
 */
package online.telderia.floravivo.offline

import online.telderia.floravivo.HubClient

data class ChatOutcome(val result: HubClient.ChatResult, val origin: ReplyOrigin)
