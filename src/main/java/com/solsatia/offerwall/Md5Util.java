/*
 * Computes lowercase hex MD5 strings from text or bytes using a single static MessageDigest
 * created when the class loads. If MD5 were unavailable, digest would stay null and md5Bytes would
 * throw NullPointerException.
 */
package com.solsatia.offerwall;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5
 *
 * 这是一个能够根据输入的字符串、或者字节数组，获得对应的MD5值。
 *
 */
public class Md5Util {

    /**
     * 以十六进制的形式展示 或者返回
     */
    protected static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    protected static MessageDigest digest = null;

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.err.println(Md5Util.class.getName() + "初始化失败，MessageDigest不支持MD5Util。");
            e.printStackTrace();
        }
    }

    /*
     * 这是爲了从字符串得到MD5值的便捷方法。
     *
     * @param text 输入的文本
     * @return 校验值的字符串形式
     */
    public static String md5Text(String text) {
        // Bytes come from the platform default charset, so the same text can hash differently
        // under another encoding.
        return md5Bytes(text.getBytes());
    }

    /**
     * 返回字节数组的MD5校验值。
     *
     * @param buffer 数据缓冲
     * @return 校验值的字符串形式
     */
    public static String md5Bytes(byte buffer[]) {
        digest.update(buffer);
        // digest() also resets the shared instance, so the next call starts from an empty state.
        // The 16-byte result becomes 32 hex characters.
        return bytesToHex(digest.digest());
    }

    private static String bytesToHex(byte bytes[]) {
        return toHex(bytes, 0, bytes.length);
    }

    private static String toHex(byte bytes[], int off, int len) {
        StringBuffer hex = new StringBuffer(2 * len);
        for (int i = off, l = off + len; i < l; i++) {
            appendHexByte(bytes[i], hex);
        }
        return hex.toString();
    }

    private static void appendHexByte(byte b, StringBuffer sb) {
        // Masking with 0xf0 and 0x0f avoids the sign extension of negative bytes. Byte 0xA3 gives
        // high nibble 10, which is 'a', and low nibble 3, giving "a3".
        char p1 = HEX_DIGITS[(b & 0xf0) >> 4];
        char p2 = HEX_DIGITS[b & 0x0f];
        sb.append(p1).append(p2);
    }
}
