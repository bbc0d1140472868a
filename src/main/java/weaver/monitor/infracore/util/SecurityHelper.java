package weaver.monitor.infracore.util;

import cn.hutool.crypto.SecureUtil;

/**
 * Codes made from a key and a text.
 */
public class SecurityHelper {

    /**
     * The HMAC-SHA256 of the text with the key, as hex.
     */
    public static String encrypt(String key, String plain) {
        return SecureUtil.hmacSha256(key).digestHex(plain);
    }
}
