package com.rentanix.rat;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {
    private static SecretKey key;
    private static IvParameterSpec iv ;
    private static String keyString = "REPLACE_WITH_24_CHAR_KEY";
    private static String ivString = "4ifm40dY";

    public static String encrypt(String value) {
        try {
            Cipher ecipher = Cipher.getInstance("DESede/CFB8/NoPadding");
            byte[] keyB = new byte[24];
            for (int i = 0; i < keyString.length() && i < keyB.length; i++)
            {
                keyB[i] = (byte) keyString.charAt(i);
            }

            key = new SecretKeySpec(keyB, "DESede");
            iv = new IvParameterSpec(ivString.getBytes());

            ecipher.init(Cipher.ENCRYPT_MODE, key, iv);
            if(value == null){
                return null;
            }

            byte[] utf8 = value.getBytes("UTF8");

            byte[] enc = ecipher.doFinal(utf8);

            String result = new String(Base64.encode(enc, Base64.URL_SAFE), "UTF-8");

            LogUtil.getInstance().privateLog("encrypt result:"+result);
            return result;
        } catch (Exception e) {
            LogUtil.getInstance().privateErrorLog("encrypt error : " + e.getMessage());
            return null;
        }
    }

    public static String decrypt(String value) {
        try {
            byte[] keyB = new byte[24];
            for (int i = 0; i < keyString.length() && i < keyB.length; i++)
            {
                keyB[i] = (byte) keyString.charAt(i);
            }

            key = new SecretKeySpec(keyB, "DESede");
            iv = new IvParameterSpec(ivString.getBytes());

            Cipher dcipher = Cipher.getInstance("DESede/CFB8/NoPadding");
            dcipher.init(Cipher.DECRYPT_MODE, key,  iv);

            if(value == null){
                return null;
            }
            byte[] dec = Base64.decode(value.getBytes(), Base64.URL_SAFE);

            byte[] utf8 = dcipher.doFinal(dec);

            String result = new String(utf8, "UTF8");

            LogUtil.getInstance().privateLog("decrypt result:"+result);
            return result; // returns the original plaintext.
        } catch (Exception e) {
            LogUtil.getInstance().privateErrorLog("decrypt error : " + e.getMessage());
            return null;
        }
    }
}
