/*
 * Checks TCFStringManager's TCF v2 strings by round trip: builders describe a consent, the manager
 * encodes or saves it, and the results are compared with the input. The results are the decoders'
 * output and the IABTCF_ keys in default SharedPreferences. core builds the core segment from two
 * vendor sets and fixed values, and publisher builds the publisher TC segment. One test rewrites
 * bits of an encoded core by hand to get a layout the builder does not write. Another checks that
 * bad input gives an empty string or null.
 */
package com.wellevex.iabtcf

import android.preference.PreferenceManager
import com.wellevex.iabtcf.consent.implementation.v2.DisclosedVendorBuilder
import com.wellevex.iabtcf.consent.implementation.v2.PublisherTCBuilder
import com.wellevex.iabtcf.consent.implementation.v2.VendorConsentBuilder
import com.wellevex.iabtcf.utils.TCFEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TCFStringManagerTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Every field except the two vendor sets is fixed, and the round-trip test compares against
     * these same numbers.
     */
    private fun core(vendors: Set<Int>, liVendors: Set<Int>) = VendorConsentBuilder().apply {
        setCreatedMills(1_600_000_000_000)
        setLastUpdatedMills(1_700_000_000_000)
        setCmpID(300)
        setCmpVersion(7)
        setConsentScreenID(2)
        setConsentLanguage("en")
        setVendorListVersion(48)
        setTcfPolicyVersion(4)
        setUseNonStandardTexts(true)
        setSpecialFeatureOptInIds(setOf(2))
        setAllowedPurposes(setOf(1, 2, 4))
        setPurposesLITransparency(setOf(7))
        setPurposeOneTreatment(true)
        setPublisherCountryCode("DE")
        setAllowedVendorIds(vendors)
        setLegitimateInterestVendorIds(liVendors)
    }

    private fun publisher() = PublisherTCBuilder().apply {
        setAllowedPubPurposeIds(setOf(1, 3))
        setPubPurposesLITransparency(setOf(2))
        setNumCustomPurposes(3)
        setAllowedCustomPurposesIds(setOf(1, 3))
        setCustomPurposesLITransparency(setOf(2))
    }

    @Test
    fun savedStringDecodesBackToWhatWasGiven() {
        // Vendors 1 to 60 plus 755 make the vendor field run up to id 755, with a long gap after
        // 60.
        val vendors = (1..60).toSet() + 755
        val disclosed = DisclosedVendorBuilder().apply { setDisclosedVendorSet(setOf(10, 11, 12, 300)) }
        TCFStringManager.saveTcfString(context, core(vendors, setOf(2, 5, 7)), disclosed, publisher())

        val tcString = TCFStringManager.getLocalTcfString(context)!!
        // With disclosed vendors and publisher TC given, the string has three dot-separated
        // segments.
        assertEquals(3, tcString.split(".").size)
        val consent = TCFStringManager.getLocalVendorConsent(context)!!
        assertEquals(2, consent.version)
        assertEquals(1_600_000_000_000, consent.createdMills)
        assertEquals(1_700_000_000_000, consent.lastUpdatedMills)
        assertEquals(300, consent.cmpID)
        assertEquals(7, consent.cmpVersion)
        assertEquals(2, consent.consentScreenID)
        // The language comes back upper case.
        assertEquals("EN", consent.consentLanguage)
        assertEquals(48, consent.vendorListVersion)
        assertEquals(4, consent.tcfPolicyVersion)
        assertTrue(consent.useNonStandardTexts() && consent.isPurposeOneTreatment && !consent.isServiceSpecific)
        assertEquals(setOf(2), consent.specialFeatureOptInIds)
        assertEquals(setOf(1, 2, 4), consent.allowedPurposesIds)
        assertEquals(setOf(7), consent.purposesLITransparency)
        assertEquals("DE", consent.publisherCountryCode)
        assertEquals(vendors, consent.allowedVendorIds)
        assertEquals(setOf(2, 5, 7), consent.allowedLegitimateInterestVendorIds)
        assertEquals(setOf(10, 11, 12, 300), TCFStringManager.decodeDisclosedVendor(tcString)!!.disclosedVendorIds)
        val pub = TCFStringManager.decodePublisherTC(tcString)!!
        assertEquals(setOf(1, 3), pub.allowedPubPurposesIds)
        assertEquals(setOf(2), pub.pubPurposesLITransparency)
        assertEquals(3, pub.numCustomPurpose)
        assertEquals(setOf(1, 3), pub.allowedCustomPurposes)
        assertEquals(setOf(2), pub.customPurposesLITransparency)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        assertEquals(300, prefs.getInt("IABTCF_CmpSdkID", -1))
        assertEquals(4, prefs.getInt("IABTCF_PolicyVersion", -1))
        assertEquals(1, prefs.getInt("IABTCF_gdprApplies", -1))
        assertEquals("DE", prefs.getString("IABTCF_PublisherCC", null))
        // Each pref string has one character per id, starting at id 1. Purposes {1, 2, 4} give
        // "1101", LI transparency {7} gives "0000001" and vendor LI {2, 5, 7} gives "0100101".
        assertEquals("1101", prefs.getString("IABTCF_PurposeConsents", null))
        assertEquals("0000001", prefs.getString("IABTCF_PurposeLegitimateInterests", null))
        assertEquals("01", prefs.getString("IABTCF_SpecialFeaturesOptIns", null))
        assertEquals("0100101", prefs.getString("IABTCF_VendorLegitimateInterests", null))
        val vendorBits = prefs.getString("IABTCF_VendorConsents", null)!!
        // The length is the highest vendor id, 755. Index 60 is vendor 61, the first one not
        // allowed, and index 754 is vendor 755.
        assertEquals(755, vendorBits.length)
        assertEquals("1".repeat(60) + "0", vendorBits.substring(0, 61))
        assertEquals('1', vendorBits[754])
        // Publisher purposes {1, 3} give "101". The custom strings take numCustomPurposes 3 as
        // their length, so LI {2} is "010".
        assertEquals("101", prefs.getString("IABTCF_PublisherConsent", null))
        assertEquals("101", prefs.getString("IABTCF_PublisherCustomPurposesConsents", null))
        assertEquals("010", prefs.getString("IABTCF_PublisherCustomPurposesLegitimateInterests", null))
    }

    @Test
    fun bitfieldConsentsAndRangedLegitimateInterestsDecode() {
        val tcString = TCFStringManager.createTCFV2String(core(setOf(1, 3), (1..40).toSet()), null, null)

        // With no disclosed or publisher builder only the core segment is written, and the two
        // other decoders return null.
        assertEquals(1, tcString.split(".").size)
        val consent = TCFStringManager.decodeVendorConsent(tcString)!!
        assertEquals(setOf(1, 3), consent.allowedVendorIds)
        assertEquals((1..40).toSet(), consent.allowedLegitimateInterestVendorIds)
        assertNull(TCFStringManager.decodeDisclosedVendor(tcString))
        assertNull(TCFStringManager.decodePublisherTC(tcString))
    }

    @Test
    fun legitimateInterestsFollowConsentsThatAnotherCmpWroteAsSingleIds() {
        // The builder writes vendors 1 and 2 as one range; another CMP may write them as two singles.
        val built = TCFEncoder.decode(TCFStringManager.createTCFV2String(core(setOf(1, 2, 755), setOf(4, 9)), null, null))
        // The core as a string of bits, eight per byte, high bit first.
        val bits = built.joinToString("") { Integer.toBinaryString(it.toInt() and 0xff).padStart(8, '0') }
        fun id(value: Int, width: Int) = Integer.toBinaryString(value).padStart(width, '0')
        // In the TCF v2 core, the fields through MaxVendorId take 229 bits and bit 229 is the
        // range-encoding flag, so the first 230 bits are kept. The builder's list follows: a
        // 12-bit entry count, the range 1-2 (flag plus two 16-bit ids, 33 bits) and the single 755
        // (17 bits). These are replaced by count 3 and three singles, each a 0 flag and a 16-bit
        // id; the LI section after them is kept.
        val singles = bits.substring(0, 230) + id(3, 12) + "0" + id(1, 16) + "0" + id(2, 16) + "0" + id(755, 16) +
            bits.substring(230 + 12 + 33 + 17)
        // Zero-padded to whole bytes: a 300-bit string becomes 304 bits, or 38 bytes.
        val padded = singles.padEnd((singles.length + 7) / 8 * 8, '0')
        val tcString = TCFEncoder.encode(ByteArray(padded.length / 8) { padded.substring(it * 8, it * 8 + 8).toInt(2).toByte() })

        val consent = TCFStringManager.decodeVendorConsent(tcString)!!
        assertEquals(setOf(1, 2, 755), consent.allowedVendorIds)
        assertEquals(setOf(4, 9), consent.allowedLegitimateInterestVendorIds)
    }

    @Test
    fun invalidCoreOrStringGivesNothing() {
        // A null language, or a CMP id of 4096 (one past 4095, the largest 12-bit value), makes
        // encoding return an empty string.
        val noLanguage = core(setOf(1), setOf(1)).apply { setConsentLanguage(null) }
        assertEquals("", TCFStringManager.createTCFV2String(noLanguage, null, null))
        val tooLargeCmpId = core(setOf(1), setOf(1)).apply { setCmpID(4096) }
        assertEquals("", TCFStringManager.createTCFV2String(tooLargeCmpId, null, null))
        // Both a non-base64 string and an empty one decode to null instead of throwing.
        assertNull(TCFStringManager.decodeVendorConsent("%%"))
        assertNull(TCFStringManager.decodeVendorConsent(""))
    }
}
