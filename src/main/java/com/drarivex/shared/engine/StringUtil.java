/*
 * Computes HMAC digests of strings and percent-encodes strings for URLs; both helpers are static
 * and share no state.
 */
package com.drarivex.shared.engine;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil
{

    // Utility methods
    public static byte [] encodeWithHMACSHA1(String text, String key) {
        byte[] returnValue = null;
        try {
            returnValue = encodeWithHMAC("HmacSHA1",text,key);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public static byte [] encodeWithHMAC(String algorithm, String text, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);
        // Key and text bytes come from String.getBytes() with the platform default charset, unlike
        // urlEncode, which fixes UTF-8.
        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), algorithm);
        mac.init(secret);
        return mac.doFinal(text.getBytes());
    }

    /**
     * Each UTF-8 byte of an unsafe char becomes '%' plus two hex digits: space (32) gives 32/16=2
     * and 32%16=0, so "%20".
     */
    public static String urlEncode(String string) {
        StringBuilder buf = new StringBuilder();
        for (byte b : string.getBytes(Charset.forName("UTF-8"))) {
            // Masking with 0xFF turns the signed byte into 0–255; "é" becomes bytes 0xC3 0xA9, and
            // 195 gives 195/16=12 ('C') and 195%16=3, so the output starts "%C3".
            char a = (char) (b & 0xFF);
            if (isUnsafe(a))
            {
                buf.append('%');
                buf.append(toHex(a/16));
                buf.append(toHex(a%16));
            }
            else
            {
                buf.append(a);
            }
        }
        return buf.toString();
    }

    private static char toHex(int ch) {
        return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    /**
     * Control bytes, bytes above 126 and the listed reserved characters are escaped; letters,
     * digits and any other printable ASCII pass through unchanged.
     */
    private static boolean isUnsafe(char ch) {
        if (ch > 126 || ch < 32)
            return true;
        return " !*'();:@&=+$,/?%#[]".indexOf(ch) >= 0;
    }

}
