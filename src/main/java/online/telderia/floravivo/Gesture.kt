/*
 * Two hand gestures, passed by FloraViewModel to GestureReaction.decide.
 */
package online.telderia.floravivo

enum class Gesture { WAVE, THUMBS_UP }
