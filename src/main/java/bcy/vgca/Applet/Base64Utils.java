package bcy.vgca.Applet;

import java.util.Base64;

/**
 * Base64 text of the signed files that the applet hands to the page.
 */
public class Base64Utils {

    /**
     * Standard Base64 (RFC 4648) of the bytes, without line breaks.
     */
    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
