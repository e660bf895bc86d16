/*
 * Groups a set of integers into runs of consecutive values, each stored as a single-value or
 * start-end range entry, and compares the entries' total size() with the set's largest value.
 * useRange builds the entries with transRangeList, sums their size() values and returns true only
 * when that sum is below the maximum.
 */
package com.wellevex.iabtcf.utils

import com.wellevex.iabtcf.consent.range.RangeEntry
import com.wellevex.iabtcf.consent.range.SingleRangeEntry
import com.wellevex.iabtcf.consent.range.StartEndRangeEntry
import java.util.Collections

class RangeUtils {
    companion object {
        @JvmStatic
        fun useRange(set: MutableSet<Int>): Boolean {
            // The set must not be empty, because Collections.max throws NoSuchElementException on
            // an empty collection.
            val max: Int = Collections.max(set)
            val rangeList = transRangeList(set);
            var size: Int = 0;
            for (range in rangeList) {
                size += range.size()
            }
            LogUtils.d("max = $max, size = $size");
            return size < max
        }

        @JvmStatic
        fun rangeListSize(rangeEntries: List<RangeEntry>): Int {
            var size = 0;
            for(item in rangeEntries) {
                size += item.size()
            }
            return size;
        }

        @JvmStatic
        fun transRangeList(set: Set<Int>): List<RangeEntry> {
            // A one-element set is handled here because the loop range 1..0 is empty and would add
            // no entry.
            if (set.size == 1) {
                return Collections.singletonList(SingleRangeEntry(set.elementAt(0)))
            }

            val rangeEntries = mutableListOf<RangeEntry>();
            val list = set.toMutableList();
            list.sort()
            var start = list[0]
            // Each gap closes the current run, and the last index also closes it. For example,
            // sorted {1,2,3,5,7} gives 1-3 at i=3, 5 at i=4, then 7 at the end.
            for (i in 1..list.size - 1) {
                if (list[i] != list[i - 1] + 1) {
                    if (list[i - 1] == start) {
                        rangeEntries.add(SingleRangeEntry(start));
                    } else {
                        rangeEntries.add(StartEndRangeEntry(start, list[i - 1]));
                    }
                    start = list[i]
                }
                if (i == list.size - 1) {
                    if (list[i] == start) {
                        rangeEntries.add(SingleRangeEntry(start));
                    } else {
                        rangeEntries.add(StartEndRangeEntry(start, list[i]));
                    }

                }
            }
            return rangeEntries;
        }
    }
}
