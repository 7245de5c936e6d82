/*
 * Checks how an Edition value drives the hub gate, the phone-data tools and the privacy wording.
 * Two editions differing only in the basic flag are compared side by side. The build under test
 * must equal the advanced one and have debug hooks off.
 */
package online.telderia.floravivo

import online.telderia.floravivo.phonedata.PhoneDataTool
import online.telderia.floravivo.phonedata.PhoneDataTools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EditionRulesTest {
    /**
     * Compared with Edition.current by equals, so the test fails if a field other than basic
     * differs from the defaults.
     */
    private val advanced = Edition(basic = false)
    private val basic = Edition(basic = true)

    @Test fun thisBuildIsTheAdvancedEdition() {
        assertEquals(advanced, Edition.current)
        assertFalse(Edition.debugHooksOn)
    }

    /**
     * The hub needs both a pairing and a non-basic edition, and either one missing closes it.
     */
    @Test fun hubOpensOnlyForAPairedAdvancedEdition() {
        assertTrue(HubGate.allows(advanced, paired = true))
        assertFalse(HubGate.allows(advanced, paired = false))
        assertFalse(HubGate.allows(basic, paired = true))
    }

    @Test fun phoneDataToolsFollowTheEdition() {
        assertEquals(PhoneDataTool.entries.toSet(), PhoneDataTools.available(advanced))
        assertEquals(emptySet<PhoneDataTool>(), PhoneDataTools.available(basic))
        // Even an advanced edition gets no phone-data tools once modelPhoneActions is false.
        assertEquals(emptySet<PhoneDataTool>(), PhoneDataTools.available(Edition(basic = false, modelPhoneActions = false)))
    }

    @Test fun privacyNotesFollowTheEdition() {
        assertTrue(PrivacyNotes.phoneData(advanced).contains("Contacts works the same way"))
        assertTrue(PrivacyNotes.phoneData(advanced).contains("tap her floating face"))
        assertFalse(PrivacyNotes.phoneData(basic).contains("Contacts works the same way"))
        assertFalse(PrivacyNotes.phoneData(basic).contains("tap her floating face"))
        // The basic edition's Google note must contain the BASIC_BLOCKED sentence, and the
        // advanced one's must not.
        assertTrue(PrivacyNotes.google(basic).contains(PrivacyNotes.BASIC_BLOCKED))
        assertFalse(PrivacyNotes.google(advanced).contains(PrivacyNotes.BASIC_BLOCKED))
        assertNotEquals(PrivacyNotes.faceFooter(basic), PrivacyNotes.faceFooter(advanced))
        // The PHONE_DATA constant is exactly the advanced edition's phone-data note, which the
        // help page test relies on.
        assertEquals(PrivacyNotes.phoneData(advanced), PrivacyNotes.PHONE_DATA)
    }
}
