package com.wellevex.iabtcf.consent.implementation.v2

import com.wellevex.iabtcf.consent.Bits

/**
 * @see Core String vendors section
 */
class VendorConsent(private val bits: Bits) {

    /**
     *
     * @return Version of the IAB GDPR TCF format (V2 = 2)
     */
    val version: Int get() {
        return bits.getInt(0, 6)
    }

    /**
     *
     * @return [Long], the timestamp the consent was created in epoch deciseconds (tenths of a second).
     * This field is padded to the right, so add 00 to convert to milliseconds.
     */
    val createdMills: Long get() {
        // The 36-bit field is in deciseconds; multiplying by 100 gives milliseconds, so
        // 16000000000 becomes 1600000000000.
        return bits.getLong(6, 36) * 100
    }

    /**
     *
     * @return [Long] the timestamp the consent was updated in epoch deciseconds (tenths of a second).
     * This field is padded to the right, so add 00 to convert to milliseconds.
     */
    val lastUpdatedMills: Long get() {
        return bits.getLong(42, 36) * 100
    }

    /**
     *
     * @return [Int], the Consent Manager Provider ID that last modified the Consent String
     */
    val cmpID: Int get() {
        return bits.getInt(78, 12)
    }

    /**
     *
     * @return [Int] the Consent Manager Provider Version that last modified the Consent String
     */
    val cmpVersion: Int get() {
        return bits.getInt(90, 12)
    }

    /**
     * Indicates the screen number at which the consent was given.
     * It is up to each CMP to track and relay the number of the screen where the consent was given.
     *
     * @return [Int] the screen number at which the consent was given.
     */
    val consentScreenID: Int get() {
        return bits.getInt(102, 6)
    }

    /**
     * Indicates language the user consented on. This will be a two-letter ISO639-1 language code (en = English).
     *
     * @return ConsentLanguage [String] the ISO639 language code
     */
    val consentLanguage: String get() {
        // 12 bits hold two 6-bit characters.
        return bits.getSixBitString(108, 12)
    }

    /**
     * This is the version of the vendor list used when consent was last given or updated.
     *
     * @return [Int] VendorListVersion
     */
    val vendorListVersion: Int get() {
        return bits.getInt(120, 12)
    }

    /**
     * Version of the TCF Policy used when consent was last given or updated.
     *
     * @return [Int], tcfPolicyVersion.
     */
    val tcfPolicyVersion: Int get() {
        return bits.getInt(132, 6)
    }

    /**
     * Indicates whether a vendor can request consent on a service-specific basis.
     *
     * @return [Boolean] value indicates whether a vendor can request consent on a service-specific basis.
     */
    val isServiceSpecific: Boolean get() {
        return bits.getBit(138)
    }

    /**
     * Indicates if the CMP is using non-standard UI texts or SPI language style guide.
     * 0 = No - using standard UI texts or SPI language style guide.
     * 1 = Yes - CMP using non-standard UI texts or SPI language style guide.
     *
     * @return [Boolean] indicates whether this CMP is using non-standard UI texts or SPI language style guide,
     * where it is expected that user did not see all required disclosures.
     */
    fun useNonStandardTexts(): Boolean {
        return bits.getBit(139)
    }

    /**
     * Publishers are able to disclosing a dedicated number of Special Feature Opt-Ins allowing for up to 12 unique Special Feature Opt-Ins.
     *
     * @return [Set]<[Int]> set of special features
     */
    val specialFeatureOptInIds: Set<Int> get() {
        val result: MutableSet<Int> = HashSet()
        // Bits 140 to 151 flag special features 1 to 12, with bit 140 + i for ID i + 1.
        for (index in 0 until 12) {
            if (bits.getBit(140 + index)) {
                result.add(index + 1)
            }
        }
        return result
    }

    /**
     * Publishers are able to have a number of allowed purposes, allowing for up to 24 unique purposes.
     *
     * @return [Set]<[Int]> set of allowed purposes
     */
    val allowedPurposesIds: Set<Int> get() {
        val result: MutableSet<Int> = HashSet()
        for (index in 0 until 24) {
            // Bits 152 to 175 hold purposes 1 to 24.
            if (bits.getBit(152 + index)) {
                result.add(index + 1)
            }
        }
        return result
    }

    /**
     * Publishers are able to have a number of legitimate interest allowed purposes, allowing for up to 24 unique purposes.
     *
     * @return set Of Purposes Legitimate Interests
     */
    val purposesLITransparency: Set<Int> get() {
        val result: MutableSet<Int> = HashSet()
        for (index in 0 until 24) {
            // Bits 176 to 199 hold the LI transparency flags for purposes 1 to 24.
            if (bits.getBit(176 + index)) {
                result.add(index + 1)
            }
        }
        return result
    }

    /**
     *
     * @return true if the use of PurposeOneTreatment is true.
     */
    val isPurposeOneTreatment: Boolean get() {
        return bits.getBit(200)
    }

    /**
     * The two letter, uppercase macro-region country code of the country of the publisher.
     *
     * @return Country Code
     */
    val publisherCountryCode: String get() {
        return bits.getSixBitString(201, 12)
    }

    /**
     *
     * @return Allowed Max VendorID
     */
    fun getAllowedMaxVendorID(): Int {
        // This value also caps range ends and sets the bitfield length in getAllowedVendorIds.
        return bits.getInt(213, 16)
    }

    /**
     * List of VendorConsent items contained in this GDPR-Consent
     *
     * @return Set of VendorIDs
     */
    val allowedVendorIds: Set<Int> get() {
        // Bit 229 chooses between range entries and a bitfield; both sections start at bit 230.
        val isRangeEncoding: Boolean = bits.getBit(229)
        val maxVendorId: Int = getAllowedMaxVendorID()
        val numEntries: Int = if (isRangeEncoding) {
            bits.getInt(230, 12)
        } else {
            // A bitfield has one bit per vendor up to the maximum ID, so the loop count is that ID
            // itself.
            getAllowedMaxVendorID()
        }
        val result: MutableSet<Int> = HashSet()
        var index = 0
        if (isRangeEncoding) {
            // After the 12-bit count at 230, entries start at 242: a type bit, a 16-bit start and,
            // for ranges, a 16-bit end.
            var offset = 242
            while (index < numEntries) {
                if (bits.getBit(offset)) {
                    offset++
                    var vendorId: Int = bits.getInt(offset, 16)
                    offset += 16
                    // Capping at the maximum vendor ID keeps a range from adding IDs above it.
                    val endVendorId: Int = minOf(bits.getInt(offset, 16), maxVendorId)
                    offset += 16
                    while (vendorId <= endVendorId) {
                        result.add(vendorId)
                        vendorId++
                    }
                } else {
                    offset++
                    result.add(bits.getInt(offset, 16))
                    offset += 16
                }
                index++
            }
        } else {
            val offset = 230
            while (index < numEntries) {
                if (bits.getBit(offset + index)) {
                    result.add(index + 1)
                }
                index++
            }
        }
        return result
    }

    /**
     * List of LegitimateInterest items contained in this GDPR-Consent
     *
     * @return Set of VendorIDs
     */
    val allowedLegitimateInterestVendorIds: Set<Int> get() {
        val isRangeEncoding: Boolean = bits.getBit(229)
        val result: MutableSet<Int> = HashSet()
        // the legitimate interest section follows the vendor consent section
        val nextField: Int
        if (isRangeEncoding) {
            // The length of the consent section is taken from its own entries after the 12-bit
            // count: 33 bits for a range, 17 for a single ID.
            var offset = 242
            repeat(bits.getInt(230, 12)) { offset += if (bits.getBit(offset)) 33 else 17 }
            nextField = offset
        } else {
            // One bit per vendor, so a maximum ID of 10 puts the next section at bit 240.
            nextField = 230 + getAllowedMaxVendorID()
        }
        // The LI section holds a 16-bit maximum ID, a 1-bit encoding flag, then either a 12-bit
        // count with entries or a bitfield.
        val maxVendorId: Int = bits.getInt(nextField, 16)
        val isLIRangeEncoding: Boolean = bits.getBit(nextField + 16)
        var start = nextField + 16 + 1
        if (isLIRangeEncoding) {
            val numEntries: Int = bits.getInt(start, 12)
            start += 12
            for (i in 0 until numEntries) {
                if (bits.getBit(start)) {
                    start++
                    var vendorId: Int = bits.getInt(start, 16)
                    start += 16
                    // Range ends here are capped at the LI section's own maximum ID.
                    val endVendorId: Int = minOf(bits.getInt(start, 16), maxVendorId)
                    start += 16
                    while (vendorId <= endVendorId) {
                        result.add(vendorId)
                        vendorId++
                    }
                } else {
                    start++
                    result.add(bits.getInt(start, 16))
                    start += 16
                }
            }
        } else {
            // Bit start + i marks vendor i + 1.
            for (i in 0 until maxVendorId) {
                if (bits.getBit(start + i)) {
                    result.add(i + 1)
                }
            }
        }

        return result
    }
}
