package com.wellevex.iabtcf.consent.implementation.v2

import com.wellevex.iabtcf.consent.Bits

/**
 * @see PublisherTCBuilder for the layout of the publisher TC segment (segment type 3)
 */
class PublisherTC(private val bits: Bits) {

    val allowedPubPurposesIds: Set<Int> get() = readIds(3, 24)

    val pubPurposesLITransparency: Set<Int> get() = readIds(3 + 24, 24)

    val numCustomPurpose: Int get() = bits.getInt(3 + 24 + 24, 6)

    val allowedCustomPurposes: Set<Int> get() = readIds(3 + 24 + 24 + 6, numCustomPurpose)

    val customPurposesLITransparency: Set<Int> get() = readIds(3 + 24 + 24 + 6 + numCustomPurpose, numCustomPurpose)

    /** Bit offset + i marks id i + 1. */
    private fun readIds(offset: Int, count: Int): Set<Int> {
        val result: MutableSet<Int> = HashSet()
        for (index in 0 until count) {
            if (bits.getBit(offset + index)) {
                result.add(index + 1)
            }
        }
        return result
    }
}
