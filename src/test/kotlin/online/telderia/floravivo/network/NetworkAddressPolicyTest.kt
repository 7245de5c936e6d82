/*
 * Checks NetworkAddressPolicy and NetworkEndpoint.parse on fixed strings. It covers which forms
 * count as address literals, which hosts an endpoint takes, and whether an address is permitted
 * for an endpoint under a snapshot.
 */
package online.telderia.floravivo.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class NetworkAddressPolicyTest {
    @Test fun literalsParseOnlyInTheirStrictForms() {
        assertEquals("192.168.1.20", NetworkAddressPolicy.literal("192.168.1.20")?.hostAddress)
        assertNotNull(NetworkAddressPolicy.literal("fd00::20"))
        assertNotNull(NetworkAddressPolicy.literal("fe80::1%1"))
        // Leading zeros, an octet over 255 and a three-part dotted form all yield null, so only
        // full four-part decimal forms parse.
        assertNull(NetworkAddressPolicy.literal("192.168.01.20"))
        assertNull(NetworkAddressPolicy.literal("192.168.1.256"))
        assertNull(NetworkAddressPolicy.literal("192.168.1"))
        // A zone suffix containing a slash is refused, while a plain numeric zone such as %1
        // parses.
        assertNull(NetworkAddressPolicy.literal("fd00::20%a/b"))
        assertNull(NetworkAddressPolicy.literal("router.lan"))
    }

    @Test fun endpointsTakeLocalLiteralsAndNamesButNotLoopback() {
        assertEquals("192.168.1.10", NetworkEndpoint.parse("192.168.1.10", 443)?.host)
        // The host comes back lower-cased, so the case of a name does not matter.
        assertEquals("nas.home", NetworkEndpoint.parse("NAS.home", 5001)?.host)
        assertNull(NetworkEndpoint.parse("127.0.0.1", 443))
        assertNull(NetworkEndpoint.parse("192.168.1", 443))
    }

    @Test fun internetScopeRefusesPrivateAddresses() {
        val snapshot = NetworkSnapshot(0, 0, NetworkReadState.AVAILABLE, transports = setOf(NetworkTransport.CELLULAR))
        val endpoint = NetworkEndpoint.parse("example.org", 443, scope = EndpointScope.INTERNET)!!
        // With an INTERNET-scoped endpoint on a cellular snapshot, a 10.x private literal is
        // refused while the public literal below is permitted.
        assertEquals(false, NetworkAddressPolicy.permitted(NetworkAddressPolicy.literal("10.0.0.8")!!, endpoint, snapshot))
        assertEquals(true, NetworkAddressPolicy.permitted(NetworkAddressPolicy.literal("93.184.216.34")!!, endpoint, snapshot))
    }
}
