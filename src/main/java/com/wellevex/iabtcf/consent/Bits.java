/*
 * Reads and writes single bits, numbers and letter strings at bit offsets inside the byte array it
 * wraps. The array is not copied, so every write shows in the array that toByteArray returns. Each
 * access is range-checked first. Reads fail with a parse exception and writes with a create
 * exception, so a caller can tell a malformed segment from a value that cannot be encoded.
 */
package com.wellevex.iabtcf.consent;

import com.wellevex.iabtcf.exception.VendorConsentCreateException;
import com.wellevex.iabtcf.exception.VendorConsentParseException;

/**
 * The bits of one TC string segment. Bit 0 is the highest bit of the first byte; numbers are
 * written big-endian over the given number of bits, and six-bit strings hold one letter per six
 * bits (A = 0 ... Z = 25).
 */
public class Bits {

    private final byte[] bytes;

    public Bits(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean getBit(int index) {
        check(index, 1);
        // Example: index 10 lies in byte 10 / 8 = 1, and the mask is 0x80 >>> 2 = 0x20.
        return (bytes[index / 8] & (0x80 >>> (index % 8))) != 0;
    }

    public void setBit(int index) {
        checkWrite(index, 1);
        bytes[index / 8] |= (byte) (0x80 >>> (index % 8));
    }

    public void unsetBit(int index) {
        checkWrite(index, 1);
        bytes[index / 8] &= (byte) ~(0x80 >>> (index % 8));
    }

    public int getInt(int offset, int length) {
        // For a length of 32 or more, the long is cut down to its low 32 bits.
        return (int) getLong(offset, length);
    }

    public void setInt(int offset, int length, int value) {
        setLong(offset, length, value);
    }

    public long getLong(int offset, int length) {
        check(offset, length);
        long value = 0;
        for (int i = 0; i < length; i++) {
            // Shifts in one bit per step, with the first bit ending up highest: bits 1, 0, 1 give
            // 5.
            value = (value << 1) | (getBit(offset + i) ? 1 : 0);
        }
        return value;
    }

    public void setLong(int offset, int length, long value) {
        checkWrite(offset, length);
        // No bit changes when a value is refused, because this check runs before any write.
        // Example: 8 in 3 bits fails, since 8 >= 1 << 3. With length 64 only the sign test
        // applies, because 1L << 64 would wrap around to 1.
        if (value < 0 || (length < 64 && value >= (1L << length))) {
            throw new VendorConsentCreateException("Value " + value + " does not fit in " + length + " bits");
        }
        for (int i = 0; i < length; i++) {
            if ((value & (1L << (length - 1 - i))) != 0) {
                setBit(offset + i);
            } else {
                unsetBit(offset + i);
            }
        }
    }

    public String getSixBitString(int offset, int length) {
        StringBuilder result = new StringBuilder();
        // Trailing bits too few for a whole letter are skipped: a length of 14 gives two letters.
        for (int i = 0; i + 6 <= length; i += 6) {
            result.append((char) ('A' + getInt(offset + i, 6)));
        }
        return result.toString();
    }

    /**
     * Letters are written in upper case; a shorter string leaves the remaining letters at 0 (A).
     */
    public void setSixBitString(int offset, int length, String value) {
        String upper = value.toUpperCase(java.util.Locale.ROOT);
        for (int i = 0; i + 6 <= length; i += 6) {
            int index = i / 6;
            setInt(offset + i, 6, index < upper.length() ? upper.charAt(index) - 'A' : 0);
        }
    }

    public byte[] toByteArray() {
        return bytes;
    }

    private void check(int offset, int length) {
        if (offset < 0 || offset + length > bytes.length * 8) {
            throw new VendorConsentParseException("Bits " + offset + "+" + length + " out of " + bytes.length * 8);
        }
    }

    private void checkWrite(int offset, int length) {
        if (offset < 0 || offset + length > bytes.length * 8) {
            throw new VendorConsentCreateException("Bits " + offset + "+" + length + " out of " + bytes.length * 8);
        }
    }
}
