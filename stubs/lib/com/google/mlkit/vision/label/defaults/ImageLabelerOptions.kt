// Stand-in for ML Kit's default image labeler options (not served by any registry).
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = ImageLabelerOptions()
    }
}
