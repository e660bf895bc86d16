package com.wellevex.iabtcf.consent.range;

import com.wellevex.iabtcf.consent.Bits;

/**
 * One entry of a range-encoded vendor section: a type bit (0 single id, 1 id range) and its ids.
 */
public interface RangeEntry {

    /** Number of bits the entry takes. */
    int size();

    /** Writes the entry at offset and returns the offset after it. */
    int appendTo(Bits bits, int offset);
}
