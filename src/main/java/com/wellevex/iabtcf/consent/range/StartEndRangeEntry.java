package com.wellevex.iabtcf.consent.range;

import com.wellevex.iabtcf.consent.Bits;

/**
 * A run of vendor ids: type bit 1, the 16-bit first id and the 16-bit last id.
 */
public class StartEndRangeEntry implements RangeEntry {

    private final int startId;
    private final int endId;

    public StartEndRangeEntry(int startId, int endId) {
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    public int size() {
        return 1 + 16 + 16;
    }

    @Override
    public int appendTo(Bits bits, int offset) {
        bits.setBit(offset);
        bits.setInt(offset + 1, 16, startId);
        bits.setInt(offset + 17, 16, endId);
        return offset + size();
    }
}
