package online.telderia.floravivo

import kotlin.jvm.internal.Ref

import online.telderia.floravivo.byok.NativeGptLiveSession

/** Audio handle that forwards to the native ChatGPT Live session held in [sessionRef]. */
class NativeGptLiveAudioHandle internal constructor(
    private val sessionRef: Ref.ObjectRef<NativeGptLiveSession>
) : LiveAudioHandle {
    /**
     * Each call reads sessionRef.element afresh, so a session later put into the ref is the one
     * closed.
     */
    override fun close(): Boolean = sessionRef.element.close()
    override val localAudioReleased: Boolean get() = sessionRef.element.localAudioReleased
    override val localDecoderReleased: Boolean get() = sessionRef.element.localDecoderReleased
}
