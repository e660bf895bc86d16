package com.wellevex.iabtcf.consent.implementation.v2

import com.wellevex.iabtcf.consent.Bits

/**
 * @see Core String vendors disclosed section
 *
 */
class DisclosedVendor(private val bits: Bits) {

    /**
     * Returns a set of vendors that are disclosed in the disclosed vendors section
     * Returned vendors are identified by ID (ID is a 1-based index)
     * @return the set of vendor IDs
     */
    val disclosedVendorIds: Set<Int> get() {
        // Bits 0-2 hold the segment type, so the 16-bit maximum vendor ID starts at bit 3.
        val maxId: Int = bits.getInt(3, 16)
        val isRangeEncoding: Boolean = bits.getBit(19)
        val vendorIds: MutableSet<Int>
        var index = 0
        if (isRangeEncoding) {
            // A 12-bit entry count sits at bit 20 and entries start at bit 32: 17 bits per single
            // ID, 33 per range.
            val numEntries = bits.getInt(20, 12)
            var offset = 32
            vendorIds = HashSet(numEntries)
            while (index < numEntries) {
                // each entry starts with a flag telling a single id from an id range
                val isRange = bits.getBit(offset)
                offset++
                if (isRange) {
                    var startId: Int = bits.getInt(offset, 16)
                    offset += 16
                    // Range ends above maxId are capped to it.
                    val endId: Int = minOf(bits.getInt(offset, 16), maxId)
                    offset += 16
                    while (startId <= endId) {
                        vendorIds.add(startId)
                        startId++
                    }
                } else {
                    vendorIds.add(bits.getInt(offset, 16))
                    offset += 16
                }
                index++
            }
        } else {
            vendorIds = HashSet()
            val offset = 20
            // Bit 20 + i marks vendor i + 1, so maxId 5 reads bits 20 to 24.
            while (index < maxId) {
                if (bits.getBit(offset + index)) {
                    val ven = index + 1
                    vendorIds.add(ven)
                }
                index++
            }
        }

        return vendorIds
    }
}
