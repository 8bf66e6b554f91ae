package com.solsatia.offerwall;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class DesCipher {

    /**
     * The text of a Base64 payload, read as UTF-8 (or ISO-8859-1 when utf8 is false); "" when it
     * doesn't decode.
     */
    public static String decodeBase64(String text, boolean utf8) {
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), utf8 ? "UTF-8" : "ISO-8859-1");
        } catch (IllegalArgumentException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
