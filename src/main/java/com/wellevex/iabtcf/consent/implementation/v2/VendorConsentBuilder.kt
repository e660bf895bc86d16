package com.wellevex.iabtcf.consent.implementation.v2

import com.wellevex.iabtcf.consent.Bits
import com.wellevex.iabtcf.consent.range.RangeEntry
import com.wellevex.iabtcf.utils.LogUtils
import com.wellevex.iabtcf.utils.RangeUtils
import java.util.Collections

/**
 * Builds a version 2 core consent segment from these fields, writing each one at a fixed or
 * computed bit offset.
 */
class VendorConsentBuilder {

    companion object {
        const val VERSION = 2
    }

    /*
     * Version 2 (6 bits):
     * This document specifies version 2 of the consent string
     */
    var version = VERSION
        private set

    var createdMills: Long = 0  // (36 bits) (deciseconds)
        private set

    var lastUpdatedMills: Long = 0 // (36 bits) (deciseconds)
        private set

    var cmpID = 0 // (12 bits)
        private set

    /**
     * Version (12 bits):
     * version is an integer ID defined by the CMP to tell publishers or vendors which version of the user
     * interface is being used. Macro user interfaces may share the same cmpID across all CMP versions
     * and use this field to uniquely identify different implementations.
     */
    var cmpVersion = 0 // (12 bits)
        private set

    var consentScreenID = 0 //(6 bits)
        private set

    var consentLanguage: String? = null // Two-letter ISO639-1 language code
        private set


    var vendorListVersion = 0 // (12 bits)
        private set

    var tcfPolicyVersion = 0 // (6 bits)
        private set

    var isServiceSpecific = false //(1 bit)
        private set

    var useNonStandardTexts = false // (1 bit)
        private set

    var specialFeatureOptInIds: Set<Int>? = null  // (12 bits)
        private set

    var allowedPurposes: Set<Int>? = null // (24 bits)
        private set

    var purposesLITransparency: Set<Int>? = null // (24 bits)
        private set

    var purposeOneTreatment = false // (1 bit)
        private set

    var publisherCountryCode = ""
        private set


    /**
     * Max Vendor ID Consent (16 bits):
     * The maximum Vendor ID for which this string includes information. Vendors should not expect to
     * find any information in this segment beyond the bounds of this field.
     */
    private var vendorConsentMaxVendorId = 0

    /**
     * Vendor Consent (variable length):
     * Each index (with 1 being the first index) of the bitfield represents the consent value for the
     * like-numbered vendor ID in the Global Vendor List. A value of 0 indicates no consent; a value
     * of 1 indicates consent. All integers between 1 and Max Vendor ID must be included in the bitfield.
     */
    var allowedVendorIds: Set<Int>? = null
        private set

    var legitimateInterestVendorIds: Set<Int>? = null
        private set

    private var legitimateInterestMaxVendorId = 0 // (16 bits)

    var numPubRestrictions = 0 // (12 bits), the number of Publisher Restrictions

    private var vendorConsentUseRange = false // (1 bit)

    private var vendorLegitimateInterestUseRange = false // (1 bit)

    private fun isInvalid(): Boolean {
        // Only negative timestamps are rejected. Zero passes.
        return if (createdMills < 0) {
            LogUtils.e("The create timestamp must > 0")
            true
        } else if (lastUpdatedMills < 0) {
            LogUtils.e("The last updated timestamp must > 0")
            true
        } else if (consentLanguage.isNullOrBlank()) {
            LogUtils.e("consentLanguage must be set")
            true
        } else if (vendorListVersion <= 0) {
            LogUtils.e("Invalid value for vendorListVersion:$vendorListVersion")
            true
        } else {
            false
        }
    }

    fun build(): VendorConsent {
        return VendorConsent(Bits(toByteArray() ?: throw IllegalStateException("Required consent fields are missing or invalid")))
    }

    fun toByteArray(): ByteArray? {
        // Returns null when a required field is missing or out of range, and the reason is logged
        // first.
        if (isInvalid()) {
            return null
        }
        var vendorConsentUseRangeList: List<RangeEntry> = emptyList()
        var legitimateInterestUseRangeList: List<RangeEntry> = emptyList()
        vendorConsentMaxVendorId = 0
        vendorConsentUseRange = false
        legitimateInterestMaxVendorId = 0
        vendorLegitimateInterestUseRange = false
        // Vendor Consent vendor id entries
        if (!allowedVendorIds.isNullOrEmpty()) {
            // Sections with null or empty IDs are written with a max of 0 and no range flag, and
            // the buffer is sized from those values.
            vendorConsentMaxVendorId = Collections.max(allowedVendorIds!!)
            vendorConsentUseRangeList =
                RangeUtils.transRangeList(allowedVendorIds!!)
            // Range encoding is chosen only when the range list's size is below the max vendor ID,
            // which is the length the plain bitfield would need.
            vendorConsentUseRange =
                RangeUtils.rangeListSize(vendorConsentUseRangeList) < vendorConsentMaxVendorId
            LogUtils.d(
                "vendorConsentMaxVendorId = $vendorConsentMaxVendorId, vendorConsentUseRange = $vendorConsentUseRange"
            )
        }
        // Vendor legitimate interest vendor id entries
        if (!legitimateInterestVendorIds.isNullOrEmpty()) {
            legitimateInterestMaxVendorId = Collections.max(legitimateInterestVendorIds!!)
            legitimateInterestUseRangeList =
                RangeUtils.transRangeList(legitimateInterestVendorIds!!)
            vendorLegitimateInterestUseRange =
                RangeUtils.rangeListSize(legitimateInterestUseRangeList) < legitimateInterestMaxVendorId
            LogUtils.d(
                "legitimateInterestMaxVendorId = $legitimateInterestMaxVendorId, vendorLegitimateInterestUseRange = $vendorLegitimateInterestUseRange"
            )
        }

        // Total bit length of the core segment. The fixed fields up to publisherCountryCode take
        // 213 bits, and each vendor section adds 17 header bits. For example, allowedVendorIds {1,
        // 10} as a bitfield with no legitimate interest IDs gives 213 + 17 + 10 + 17 + 0 + 12 =
        // 269 bits.
        val count = 6 + 36 + 36 + 12 + 12 + 6 + 12 + 12 + 6 +  // up to tcfPolicyVersion
                1 + 1 + 12 + 24 + 24 + 1 + 12 +  // publisher_country_code
                16 + 1 + // max vendor_id + range encoding flag
                (if (vendorConsentUseRange) 12 + RangeUtils.rangeListSize(vendorConsentUseRangeList) // numEntries
                else vendorConsentMaxVendorId) +
                16 + 1 +
                (if (vendorLegitimateInterestUseRange) 12 + RangeUtils.rangeListSize(
                    legitimateInterestUseRangeList
                ) // numEntries
                else legitimateInterestMaxVendorId) +
                12 // pubRestrictionsEntryCount
        // byte
        val bitCount = count / 8 + if (count % 8 == 0) 0 else 1
        val consentBits = Bits(ByteArray(bitCount))

        consentBits.setInt(0, 6, version)
        // Milliseconds are divided down to the 36-bit decisecond field, so 1,500 ms is stored as
        // 15.
        consentBits.setLong(6, 36, createdMills / 100)
        consentBits.setLong(42, 36, lastUpdatedMills / 100)
        consentBits.setInt(78, 12, cmpID)
        consentBits.setInt(90, 12, cmpVersion)
        consentBits.setInt(102, 6, consentScreenID)
        // Cannot be null here, because isInvalid() rejects a null or blank language before this
        // point.
        consentBits.setSixBitString(108, 12, consentLanguage!!)
        consentBits.setInt(120, 12, vendorListVersion)
        consentBits.setInt(132, 6, tcfPolicyVersion)
        if (isServiceSpecific) consentBits.setBit(138) else consentBits.unsetBit(138)
        if (useNonStandardTexts) consentBits.setBit(139) else consentBits.unsetBit(139)
        // set Special Feature Opt Ins, 12 bits in total
        for (i in 0..11) {
            // Bit 140 + i holds special feature i + 1. IDs outside 1..12 are ignored, and a null
            // set leaves all twelve bits unset.
            if (specialFeatureOptInIds?.contains(i + 1) == true) consentBits.setBit(i + 140) else consentBits.unsetBit(
                i + 140
            )
        }

        // set Allowed Purposes, 24 bits in total
        for (i in 0..23) {
            if (allowedPurposes?.contains(i + 1) == true) consentBits.setBit(i + 152) else consentBits.unsetBit(
                i + 152
            )
        }

        // set Purposes LI Transparency, 24 bits in total
        for (i in 0..23) {
            if (purposesLITransparency?.contains(i + 1) == true) consentBits.setBit(i + 176) else consentBits.unsetBit(
                i + 176
            )
        }
        if (purposeOneTreatment) consentBits.setBit(200) else consentBits.unsetBit(200)
        consentBits.setSixBitString(201, 12, publisherCountryCode)
        consentBits.setInt(213, 16, vendorConsentMaxVendorId)
        // The vendor consent section starts at bit 229, after the 16-bit max vendor ID.
        var nextBitIndex = 213 + 16
        if (vendorConsentUseRange) {
            consentBits.setBit(nextBitIndex++)
            consentBits.setInt(nextBitIndex, 12, vendorConsentUseRangeList.size)
            nextBitIndex += 12
            for (entry in vendorConsentUseRangeList) {
                // appendTo returns the bit index just past the entry it wrote, so entries follow
                // each other with no gaps.
                nextBitIndex = entry.appendTo(consentBits, nextBitIndex)
            }
        } else {
            consentBits.unsetBit(nextBitIndex++)
            for (i in 0 until vendorConsentMaxVendorId) {
                // Bit nextBitIndex + i holds vendor i + 1. Vendor 0 has no bit.
                if (allowedVendorIds?.contains(i + 1) == true) consentBits.setBit(nextBitIndex + i) else consentBits.unsetBit(
                    nextBitIndex + i
                )
            }
            nextBitIndex += vendorConsentMaxVendorId
        }

        // Vendor Legitimate Interest section
        consentBits.setInt(nextBitIndex, 16, legitimateInterestMaxVendorId)
        nextBitIndex += 16
        if (vendorLegitimateInterestUseRange) {
            consentBits.setBit(nextBitIndex++)
            consentBits.setInt(nextBitIndex, 12, legitimateInterestUseRangeList.size)
            nextBitIndex += 12
            for (entry in legitimateInterestUseRangeList) {
                nextBitIndex = entry.appendTo(consentBits, nextBitIndex)
            }
        } else {
            consentBits.unsetBit(nextBitIndex++)
            for (i in 0 until legitimateInterestMaxVendorId) {
                if (legitimateInterestVendorIds?.contains(i + 1) == true) consentBits.setBit(
                    nextBitIndex + i
                ) else consentBits.unsetBit(nextBitIndex + i)
            }
            nextBitIndex += legitimateInterestMaxVendorId
        }
        // Only the restriction count is written. The bit total reserves these 12 bits and nothing
        // after them.
        consentBits.setInt(nextBitIndex, 12, numPubRestrictions)

        return consentBits.toByteArray()
    }

    // Java-style setters: the form the callers (nosdk CmpManager) use
    fun setVersion(version: Int) {
        this.version = version
    }

    fun setCreatedMills(createdMills: Long) {
        this.createdMills = createdMills
    }

    fun setLastUpdatedMills(lastUpdatedMills: Long) {
        this.lastUpdatedMills = lastUpdatedMills
    }

    fun setCmpID(cmpID: Int) {
        this.cmpID = cmpID
    }

    fun setCmpVersion(cmpVersion: Int) {
        this.cmpVersion = cmpVersion
    }

    fun setConsentScreenID(consentScreenID: Int) {
        this.consentScreenID = consentScreenID
    }

    fun setConsentLanguage(consentLanguage: String?) {
        this.consentLanguage = consentLanguage
    }

    fun setVendorListVersion(vendorListVersion: Int) {
        this.vendorListVersion = vendorListVersion
    }

    fun setTcfPolicyVersion(tcfPolicyVersion: Int) {
        this.tcfPolicyVersion = tcfPolicyVersion
    }

    fun setServiceSpecific(isServiceSpecific: Boolean) {
        this.isServiceSpecific = isServiceSpecific
    }

    fun setUseNonStandardTexts(useNonStandardTexts: Boolean) {
        this.useNonStandardTexts = useNonStandardTexts
    }

    fun setSpecialFeatureOptInIds(specialFeatureOptInIds: Set<Int>?) {
        this.specialFeatureOptInIds = specialFeatureOptInIds
    }

    fun setAllowedPurposes(allowedPurposes: Set<Int>?) {
        this.allowedPurposes = allowedPurposes
    }

    fun setPurposesLITransparency(purposesLITransparency: Set<Int>?) {
        this.purposesLITransparency = purposesLITransparency
    }

    fun setPurposeOneTreatment(purposeOneTreatment: Boolean) {
        this.purposeOneTreatment = purposeOneTreatment
    }

    fun setPublisherCountryCode(publisherCountryCode: String) {
        this.publisherCountryCode = publisherCountryCode
    }

    fun setAllowedVendorIds(allowedVendorIds: Set<Int>?) {
        this.allowedVendorIds = allowedVendorIds
    }

    fun setLegitimateInterestVendorIds(legitimateInterestVendorIds: Set<Int>?) {
        this.legitimateInterestVendorIds = legitimateInterestVendorIds
    }
}
