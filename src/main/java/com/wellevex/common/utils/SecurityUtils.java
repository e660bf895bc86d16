package com.wellevex.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signatures and digests for the server requests.
 */
public class SecurityUtils {

    /** HMAC-SHA256 of {@code data} with {@code key}, as lower-case hex. */
    public static String HMAC_SHA256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtils.e("HMAC_SHA256 failed: " + e);
            return "";
        }
    }

    /** MD5 of the UTF-8 bytes of {@code text}, as 32 lower-case hex digits. */
    public static String MD5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtils.e("MD5 failed: " + e);
            return "";
        }
    }

    /**
     * AES-128 (ECB, PKCS5) decode of the Base64 text {@code cipher}; the UTF-8 bytes of {@code key} are padded
     * with zeros or cut to 16. Null when it can't be decoded.
     */
    public static String getAES128Decode(String key, String cipher) {
        try {
            return getAES128Decode(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), Base64.decode(cipher, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.e("getAES128Decode failed: " + e);
            return null;
        }
    }

    /** The middle 16 of the 32 hex digits of {@link #MD5}. */
    public static String MD5_16Bit(String text) {
        String md5 = MD5(text);
        return md5.length() == 32 ? md5.substring(8, 24) : md5;
    }

    /** AES-128 (ECB, PKCS5 padding) of {@code data} with the 16-byte {@code key}. */
    public static byte[] getAES128Encode(byte[] key, byte[] data) {
        return aes(Cipher.ENCRYPT_MODE, key, data);
    }

    /** The UTF-8 text that {@link #getAES128Encode} turned into {@code data}. */
    public static String getAES128Decode(byte[] key, byte[] data) {
        return new String(aes(Cipher.DECRYPT_MODE, key, data), StandardCharsets.UTF_8);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("AES-128 failed: " + e, e);
        }
    }

    /** Base64 without line breaks. */
    public static String base64Encode(byte[] data) {
        return safeBase64Encode(data, Base64.NO_WRAP);
    }

    /** Base64 with android.util.Base64 {@code flags}; "" for null. */
    public static String safeBase64Encode(byte[] data, int flags) {
        return data == null ? "" : Base64.encodeToString(data, flags);
    }

    /** The bytes of a Base64 text; empty when it is not Base64. */
    public static byte[] safeBase64DecodeToBytes(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (Exception e) {
            LogUtils.e("Base64 decode failed: " + e);
            return new byte[0];
        }
    }

    /**
     * Swaps the first {@code count} characters with the last {@code count}; doing it twice gives the text back.
     * Shorter texts stay as they are.
     */
    public static String exchangeStringHeadTailChar(int count, String text) {
        if (text == null || count <= 0 || text.length() < count * 2) {
            return text;
        }
        int len = text.length();
        return text.substring(len - count) + text.substring(count, len - count) + text.substring(0, count);
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
