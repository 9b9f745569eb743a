/*
 * Mixes bytes into an int array in place and renders the result as hex. init seeds the array,
 * hashAppend folds in bytes or a UTF-8 string, and toHex prints the low byte of each entry.
 */
package cz.dorvezo.util;

import java.io.UnsupportedEncodingException;

public class Hash {
    
    public static int[] init(int length) {
        int[] hashValue = new int[length];
        
        for (int i = 0; i < hashValue.length; i++) {
            // For example, length 2 gives [7, 8], which toHex prints as "0708".
            hashValue[i] = i + 7;
        }
        
        return hashValue;
    }
    
    public static void hashAppend(byte[] constData, int[] hashValue) {
        int rot = 0;
        int dataInt[] = new int[constData.length];
        
        int len = constData.length;

        for (int i = 0; i < constData.length; i++)
            dataInt[i] = constData[i] & 0xFF;
        
        // Runs hashValue.length + 1 passes, and hashValue must be non-empty. Each byte is XORed
        // into a slot offset by the pass number, then rotated right within 8 bits by a count
        // cycling 1 to 7 and 0. It is then mixed with that slot plus the previous byte.
        for (int i = 0; i < hashValue.length + 1; i++) {
            int prev = hashValue[0];

            for (int j = 0; j < len; j++) {
                rot = (rot + 1) % 8;
                int outIdx = (j + i) % hashValue.length;

                hashValue[outIdx] ^= dataInt[j];

                // For example, rot 1 turns 0x01 into 0x80 before the XOR.
                dataInt[j] = (( (dataInt[j] >>> rot) | (dataInt[j] << (8 - rot) & 0xFF)) ^ ((hashValue[outIdx] + prev) & 0xFF));
                prev = dataInt[j];
            }
        }
    }

    public static void hashAppend(String data, int[] hashValue) {
    	// A null string leaves the hash unchanged. Without UTF-8, the platform default charset is
    	// used.
    	if (data != null) {
	        try {
	            hashAppend(data.getBytes("UTF-8"), hashValue);
	        } catch (UnsupportedEncodingException e) {
	            hashAppend(data.getBytes(), hashValue);
	        }  
    	}
    }

    public static String toHex(int hash[]) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char hexChars[] = new char[hash.length * 2];
        
        for (int j = 0; j < hash.length; j++) {
            int v = hash[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }
}
