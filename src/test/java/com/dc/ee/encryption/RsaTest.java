/*
 * Checks Rsa against keys made by the JDK. Each key goes in as PEM text, Rsa encrypts, and a JDK
 * cipher with PKCS#1 v1.5 padding decrypts with the other key of the pair. Rsa reports success as
 * an empty string and any error as non-empty text.
 */
package com.dc.ee.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

public class RsaTest {
    /**
     * The MIME encoder breaks the Base64 of the key's standard encoding into lines, as a PEM body
     * is laid out.
     */
    private static String pem(String type, Key key) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded())
                + "\n-----END " + type + "-----";
    }

    private static String decrypt(Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(data));
    }

    @Test
    public void roundTripWithEitherKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Rsa rsa = new Rsa();
        byte[][] out = new byte[1][];

        assertEquals("", rsa.setKey(pem("PUBLIC KEY", pair.getPublic()), false));
        assertEquals("", rsa.encrypt(out, "secret".getBytes(), false));
        // A 1024-bit key always gives a ciphertext of exactly 128 bytes.
        assertEquals(128, out[0].length);
        assertEquals("secret", decrypt(pair.getPrivate(), out[0]));

        assertEquals("", rsa.setKey(pem("PRIVATE KEY", pair.getPrivate()), true));
        assertEquals("", rsa.encrypt(out, "signed".getBytes(), true));
        assertEquals("signed", decrypt(pair.getPublic(), out[0]));
    }

    @Test
    public void errorsAreReturnedAsText() throws Exception {
        Rsa rsa = new Rsa();
        byte[][] out = new byte[1][];
        assertNotEquals("", rsa.setKey("-----BEGIN PUBLIC KEY-----\nbm90IGEga2V5\n-----END PUBLIC KEY-----", false));
        assertNotEquals("", rsa.encrypt(out, "x".getBytes(), false));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa.setKey(pem("PUBLIC KEY", generator.generateKeyPair().getPublic()), false);
        // PKCS#1 v1.5 padding takes 11 bytes, so a 128-byte block holds at most 117 bytes and 118
        // must fail. out[0] has not been filled since the array was created, and the failed call
        // leaves it null.
        assertNotEquals("", rsa.encrypt(out, new byte[118], false));
        assertNull(out[0]);
    }
}
