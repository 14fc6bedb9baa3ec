package com.dc.ee.encryption;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding. Each call returns "" on success and an error text otherwise.
 */
public class Rsa {
    private Key publicKey;
    /**
     * Each key stays null until setKey succeeds for its kind.
     */
    private Key privateKey;

    /**
     * Reads a PEM key: X.509 SubjectPublicKeyInfo for a public key, PKCS#8 for a private one.
     */
    public String setKey(String pemKey, boolean isPrivate) {
        try {
            // Strips the BEGIN and END lines. The MIME decoder skips the line breaks that remain.
            byte[] der = Base64.getMimeDecoder().decode(pemKey.replaceAll("-----[^-]*-----", ""));
            KeyFactory factory = KeyFactory.getInstance("RSA");
            if (isPrivate) {
                privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(der));
            } else {
                publicKey = factory.generatePublic(new X509EncodedKeySpec(der));
            }
            return "";
        } catch (Exception e) {
            // On failure, the earlier key of that kind stays in place.
            return e.toString();
        }
    }

    /**
     * Encrypts data with the key set before; the ciphertext goes to out[0].
     */
    public String encrypt(byte[][] out, byte[] data, boolean usePrivateKey) {
        Key key = usePrivateKey ? privateKey : publicKey;
        if (key == null) {
            return "no " + (usePrivateKey ? "private" : "public") + " key set";
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // PKCS#1 v1.5 limits data to the key's byte length less 11. For example, a 2048-bit
            // key takes at most 245 bytes, and longer data gives an error text.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // out needs length 1 or more. out[0] is left untouched on failure.
            out[0] = cipher.doFinal(data);
            return "";
        } catch (Exception e) {
            return e.toString();
        }
    }
}
