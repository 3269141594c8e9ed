/*
 * Static helpers that hash bytes with SHA-1, encode bytes as Base64 or uppercase hex, and pick the
 * base license type from a resource string.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Utils;

import java.security.MessageDigest;

public class LicenseUtil
{
    private static final String LOG_TAG = "LicenseUtil";
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Hashes the whole array with SHA-1 into a 20-byte digest; any exception is rethrown as a
     * RuntimeException carrying only its message.
     */
    public static byte[] digestMessage(byte aMessage[])
    {
        try
        {
            MessageDigest hash = MessageDigest.getInstance("SHA-1");
            hash.update(aMessage, 0, aMessage.length);      
            return hash.digest();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    public static String encodeBase64(byte[] aBytes) {
        return Base64.encodeBytes(aBytes);
    }

    public static String encodeBase16(byte[] aBytes) {
    	
        // Each byte becomes two chars, high nibble first; masking avoids sign extension, so byte
        // -1 gives "FF" and 0x0A gives "0A".
        char[] chars = new char[aBytes.length * 2];
        for (int i = 0; i < aBytes.length; ++i) {
            chars[i * 2]     = HEX_CHARS[(aBytes[i] & 0xF0) >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[aBytes[i] & 0x0F];
        }
        return new String(chars);
    }
    
	public static String digestMessageAndEncode(String aMessage)
    {
		// getBytes uses the platform default charset; the result is 40 uppercase hex characters.
		String hashStr = encodeBase16(digestMessage(aMessage.getBytes()));
		return hashStr;
    }

	public static EBaseLicenseType getAppBaseLicenseType() {
        String commLogDateFormat = Utils.getResourceString("commLogDateFormat");
        // The fifth character decides: a space means trial, a dash market, anything else free; a
        // string shorter than five characters throws StringIndexOutOfBoundsException.
        if (commLogDateFormat.charAt(4) == ' ') {
            return EBaseLicenseType.eTrial;
        } else if (commLogDateFormat.charAt(4) == '-') {
            return EBaseLicenseType.eAndroidMarket;
        }
        return EBaseLicenseType.eFree; 
    }
}
