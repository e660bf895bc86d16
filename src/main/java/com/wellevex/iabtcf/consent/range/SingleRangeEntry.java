package com.wellevex.iabtcf.consent.range;

import com.wellevex.iabtcf.consent.Bits;

/**
 * A single vendor id: type bit 0 and a 16-bit id.
 */
public class SingleRangeEntry implements RangeEntry {

    private final int id;

    public SingleRangeEntry(int id) {
        this.id = id;
    }

    @Override
    public int size() {
        return 1 + 16;
    }

    @Override
    public int appendTo(Bits bits, int offset) {
        bits.unsetBit(offset);
        bits.setInt(offset + 1, 16, id);
        return offset + size();
    }
}
