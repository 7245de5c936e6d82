/*
 * Whether a reply came from the primary or on-device model.
 */
package online.telderia.floravivo.offline

enum class ReplyOrigin {
    PRIMARY,
    LOCAL,
}
