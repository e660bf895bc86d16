/*
 * Encodes a set of disclosed vendor IDs as a bit segment, and build wraps the bytes in a
 * DisclosedVendor that reads them back. toByteArray writes segment type 1 in 3 bits, the highest
 * ID in 16 bits and an encoding flag at bit 19. It then writes either range entries after a 12-bit
 * count, starting at bit 32, or one bit per ID starting at bit 20.
 */
package com.wellevex.iabtcf.consent.implementation.v2

import com.wellevex.iabtcf.consent.Bits
import com.wellevex.iabtcf.consent.range.RangeEntry
import com.wellevex.iabtcf.utils.LogUtils
import com.wellevex.iabtcf.utils.RangeUtils
import java.util.Collections

class DisclosedVendorBuilder {
    var disclosedVendorSet: Set<Int>? = null  //will compress this
        private set
    private var maxVendorId: Int = 0

    fun build(): DisclosedVendor {
        return DisclosedVendor(Bits(this.toByteArray()))
    }

    fun toByteArray(): ByteArray {
        var ranges: List<RangeEntry> = emptyList()
        var useRange: Boolean = false
        // Recomputed on every call; a null or empty set leaves it 0, which gives a 20-bit, 3-byte
        // segment with no vendor bits.
        maxVendorId = 0
        if (!disclosedVendorSet.isNullOrEmpty()) {
            maxVendorId = Collections.max(disclosedVendorSet!!)
            ranges = RangeUtils.transRangeList(disclosedVendorSet!!)
            // Range form is chosen only when its entries take fewer bits than one bit per ID up to
            // the highest ID.
            useRange = RangeUtils.rangeListSize(ranges) < maxVendorId
            LogUtils.d("disclosed maxVendorId = $maxVendorId, useRange = $useRange")
        }
        val totalBits: Int = if (useRange) {
            32 + RangeUtils.rangeListSize(ranges)
        } else {
            20 + maxVendorId
        }
        // Rounds up to whole bytes: {1, 2, 5} in bitfield form needs 20 + 5 = 25 bits, so 4 bytes,
        // with bits 20, 21 and 24 set.
        val numBytes: Int = totalBits / 8 + if (totalBits % 8 == 0) 0 else 1
        val result = Bits(ByteArray(numBytes))
        result.setInt(0, 3, 1)
        result.setInt(3, 16, maxVendorId)
        if (useRange) {
            result.setBit(19)
            result.setInt(20, 12, ranges.size)
            var offset = 32
            for (range in ranges) {
                // appendTo returns the offset after what it wrote, so each entry starts where the
                // last one ended.
                offset = range.appendTo(result, offset)
            }
        } else {
            result.unsetBit(19)
            for (vendorId in 0 until maxVendorId) {
                if (disclosedVendorSet?.contains(vendorId + 1) == true) {
                    result.setBit(20 + vendorId)
                } else {
                    result.unsetBit(20 + vendorId)
                }
            }
        }
        return result.toByteArray()
    }

    // Java-style setters: the form the callers (nosdk CmpManager) use
    fun setDisclosedVendorSet(disclosedVendorSet: Set<Int>?) {
        this.disclosedVendorSet = disclosedVendorSet
    }
}
