package com.rentanix.rat.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesCrypter {

	private static SecretKey cipherKey;
	private static String keyText = "DES_KEY_PLACEHOLDER_0024"; 
	private static IvParameterSpec cipherIv;
	private static String ivText = "IV_PLACE"; 
	
	public static String encrypt(String plainText) { 
	    String result = null; 
	    try{
		    Cipher cipher = Cipher.getInstance("DESede/CFB8/NoPadding"); 

            byte[] keyBytes = new byte[24];

            for (int i = 0; i < keyText.length() && i < 24; i++) {
                keyBytes[i] = (byte) keyText.charAt(i);
            }

            cipherKey = new SecretKeySpec(keyBytes,"DESede");
            cipherIv = new IvParameterSpec(ivText.getBytes());
            
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey, cipherIv);

            if(plainText == null) return null;
            byte[] utf8 = plainText.getBytes("UTF8");

            byte[] enc = cipher.doFinal(utf8);
             
            // Encode bytes to base64 to get a string 
            result = new String(Base64.encode(enc, Base64.URL_SAFE), "UTF-8"); 
            
            DebugLog.getInstance().debug("encrypt result:"+result);
            
            return result; 
        } catch (Exception e) { 
        	DebugLog.getInstance().error("encrypt error : "+e.getMessage());
        } 
        return result; 
    }      
      
    public static String decrypt(String cipherText){ 
    	String result = null;
        try {
        	
            byte[] keyBytes = new byte[24];

            for (int i = 0; i < keyText.length() && i < 24; i++) {
                keyBytes[i] = (byte) keyText.charAt(i);
            }

            cipherKey = new SecretKeySpec(keyBytes,"DESede");
            cipherIv = new IvParameterSpec(ivText.getBytes());
            
		    Cipher cipher = Cipher.getInstance("DESede/CFB8/NoPadding"); 
		    cipher.init(Cipher.DECRYPT_MODE, cipherKey, cipherIv);

    		if(cipherText == null) return null;
		    //Decode base64 to get bytes
		    byte[] dec = Base64.decode(cipherText.getBytes(), Base64.URL_SAFE); 
		 
		    byte[] utf8 = cipher.doFinal(dec); 
		 
		    //Decode using utf-8
		    result = new String(utf8, "UTF8"); 
		    
		    DebugLog.getInstance().debug("decrypt result:"+result);
		    return result; 

		} catch (Exception e) { 
        	DebugLog.getInstance().error("decrypt error : "+e.getMessage());
		} 
		
		return result;
    } 
 
}
