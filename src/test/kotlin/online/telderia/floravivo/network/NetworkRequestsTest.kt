/*
 * Runs LocalNetwork.parseReply over ProbeMatches envelopes built by a local helper, varying only
 * the RelatesTo value and an optional prolog. An accepted reply yields a Camera named from the
 * percent-decoded name scope, at the sender address passed in.
 */
package online.telderia.floravivo.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Camera discovery replies: only answers to our own probe, and no DOCTYPE. */
@RunWith(RobolectricTestRunner::class)
class NetworkRequestsTest {
    @Test fun cameraRepliesMustAnswerOurProbeAndCarryNoDoctype() {
        val nonce = "urn:uuid:probe-1"
        // Builds one envelope whose RelatesTo is the given id, with the declaration placed ahead
        // of the root element.
        fun reply(relatesTo: String, declaration: String = "") = "$declaration<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">" +
            "<s:Header><a:RelatesTo>$relatesTo</a:RelatesTo></s:Header><s:Body><d:ProbeMatches><d:ProbeMatch>" +
            "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/Porch%20Camera</d:Scopes>" +
            "</d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>"
        assertEquals(LocalNetwork.Camera("Porch Camera", "192.168.1.30"), LocalNetwork.parseReply(reply(nonce), nonce, "192.168.1.30"))
        assertEquals(null, LocalNetwork.parseReply(reply("urn:uuid:other"), nonce, "192.168.1.30"))
        // This reply carries the right nonce, so only its DOCTYPE makes it return null.
        assertEquals(null, LocalNetwork.parseReply(reply(nonce, "<!DOCTYPE x [<!ENTITY p SYSTEM 'file:///etc/passwd'>]>"), nonce, "192.168.1.30"))
    }
}
