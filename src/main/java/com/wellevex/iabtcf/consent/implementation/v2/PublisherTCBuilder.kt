/*
 * Encodes the publisher purposes segment from the sets given through the setters, and build wraps
 * the bytes in a PublisherTC. The layout is segment type 3 in 3 bits, 24 purpose consent bits, 24
 * purpose legitimate-interest transparency bits and a 6-bit custom purpose count. That count of
 * custom consent bits follows, then the same count of custom transparency bits. A null set leaves
 * all of its bits at 0.
 */
package com.wellevex.iabtcf.consent.implementation.v2

import com.wellevex.iabtcf.consent.Bits

/**
 * builder of publisher TC segment
 */
class PublisherTCBuilder {
    var allowedCustomPurposesIds: Set<Int>? = null
        private set
    var customPurposesLITransparency: Set<Int>? = null
        private set
    var allowedPubPurposeIds: Set<Int>? = null
        private set
    var pubPurposesLITransparency: Set<Int>? = null
        private set
    var numCustomPurposes: Int = 0
        private set

    fun build(): PublisherTC {
        return PublisherTC(Bits(this.toByteArray()))
    }

    fun toByteArray(): ByteArray {
        // With 2 custom purposes this is 3 + 24 + 24 + 6 + 4 = 61 bits, rounded up to 8 bytes.
        val totalSize: Int = 3 + 24 + 24 + 6 + numCustomPurposes * 2
        val numBytes: Int = totalSize / 8 + if (totalSize % 8 == 0) 0 else 1
        val result = Bits(ByteArray(numBytes))

        result.setInt(0, 3, 3)
        // Only IDs 1 to 24 are checked: purpose n maps to bit 3 + n - 1, and any other ID in the
        // set is ignored.
        for (purposeId in 0 until 24) {
            if (allowedPubPurposeIds?.contains(purposeId + 1) == true) {
                result.setBit(3 + purposeId)
            } else {
                result.unsetBit(3 + purposeId)
            }
        }
        for (purposeId in 0 until 24) {
            if (pubPurposesLITransparency?.contains(purposeId + 1) == true) {
                result.setBit(3 + 24 + purposeId)
            } else {
                result.unsetBit(3 + 24 + purposeId)
            }
        }
        result.setInt(
            3 + 2 * 24,
            6,
            numCustomPurposes
        )
        // Custom IDs run from 1 to numCustomPurposes; with 2, the consent bits sit at 57 and 58
        // and the transparency bits at 59 and 60.
        for (purposeId in 0 until numCustomPurposes) {
            if (allowedCustomPurposesIds?.contains(purposeId + 1) == true) {
                result.setBit(3 + 24 + 24 + 6 + purposeId)
            } else {
                result.unsetBit(3 + 24 + 24 + 6 + purposeId)
            }
            if (customPurposesLITransparency?.contains(purposeId + 1) == true) {
                result.setBit(3 + 24 + 24 + 6 + numCustomPurposes + purposeId)
            } else {
                result.unsetBit(3 + 24 + 24 + 6 + numCustomPurposes + purposeId)
            }
        }
        return result.toByteArray()
    }

    // Java-style setters: the form the callers (nosdk CmpManager) use
    fun setAllowedCustomPurposesIds(allowedCustomPurposesIds: Set<Int>?) {
        this.allowedCustomPurposesIds = allowedCustomPurposesIds
    }

    fun setCustomPurposesLITransparency(customPurposesLITransparency: Set<Int>?) {
        this.customPurposesLITransparency = customPurposesLITransparency
    }

    fun setAllowedPubPurposeIds(allowedPubPurposeIds: Set<Int>?) {
        this.allowedPubPurposeIds = allowedPubPurposeIds
    }

    fun setPubPurposesLITransparency(pubPurposesLITransparency: Set<Int>?) {
        this.pubPurposesLITransparency = pubPurposesLITransparency
    }

    /**
     * Must be set before toByteArray; it fixes the segment length and how many custom IDs are read
     * from both custom sets.
     */
    fun setNumCustomPurposes(numCustomPurposes: Int) {
        this.numCustomPurposes = numCustomPurposes
    }
}
