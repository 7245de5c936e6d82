/*
 * Enumerates three tones an action can carry: primary, normal and danger.
 */
package online.telderia.floravivo

internal enum class ActionTone {
    PRIMARY,
    NORMAL,
    DANGER,
}
