/*
 * Encrypts a Lua string with the embedded RSA public key and returns the ciphertext to Lua as
 * Base64 text. The Rsa helper reports failure by returning a non-empty error string from setKey or
 * encrypt. On either failure, the empty byte array is encoded instead of ciphertext.
 */
package com.welvilia.google.wansuiye.ru;

import android.text.TextUtils;
import android.util.Base64;

import com.dc.ee.encryption.Rsa;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Arrays;

public class RSAEncryptLuaFunction implements NamedJavaFunction {

    /**
     * PEM-encoded public key handed to Rsa.setKey on every call.
     */
    private String pub = "-----BEGIN PUBLIC KEY-----\n" +
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCGGHWinrWVp5XoVtoi0i0ZLCAU\n" +
            "4klTwEO4uy5aUUl5Liz2xL9P3Z92r1AgE6vFwwY0AIGLXnGRUTE13EdZOzQ1Fkkh\n" +
            "WTXioWRPl7YQzurMgoiN0RXuoY+5t+bdHiG1Els+0+TzRkIpNu1UiV4hcF2KWKwV\n" +
            "kAMNHHGIn+pkm7/kMQIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    @Override
    public int invoke(LuaState L) {
        try {
            String oldValue = L.checkString(1);
            byte[] newValue = new byte[0];
            // One-slot holder; encrypt writes the ciphertext into data[0].
            byte [][] data = new byte[1][];
            // Uses the platform default charset to turn the string into bytes.
            byte [] oldValue_byte = oldValue.getBytes();
            Rsa rsa = new Rsa();

            String result = rsa.setKey(pub, false);
            if (TextUtils.isEmpty(result)) {//公钥设置成功
                String error_content = rsa.encrypt(data, oldValue_byte, false);
                if(TextUtils.isEmpty(error_content)){
                    // Copies the ciphertext so newValue holds its own array.
                    newValue = data[0].clone();
                    System.out.println("rsa encrypt success: " + Arrays.toString(newValue));
                }else{
                    System.out.println("rsa encrypt error: " + error_content);
                }
            }else{
                System.out.println("rsa setKey error: " + result);
            }
            // Base64.DEFAULT inserts line breaks into long output, so Lua may receive newline
            // characters inside the text.
            String retValue = Base64.encodeToString(newValue, Base64.DEFAULT);
            L.pushString(retValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 1;
    }

    @Override
    public String getName() {
        return "rsaEncrypt";
    }

}
